package DravoDor;

import org.tukaani.xz.lz.LZEncoder;

/**
 * Greedy LZMA: at each position the longest of the repeated-distance matches and the new matches
 * is taken, a repeated distance when it is at most one byte shorter; otherwise a literal.
 */
final class FastLzmaEncoder extends LzmaEncoder {

    /**
     * The match finder sizes its own hash tables, so the cache sizes are not used.
     */
    FastLzmaEncoder(RangeEncoder rc, int lc, int lp, int pb, int dictSize, int niceLength,
            int depthLimit, int cacheSize, int bt4CacheSize) {
        super(rc, new MatchFinder(dictSize, 1, MATCH_LEN_MAX - 1, niceLength, LZEncoder.MF_HC4, depthLimit),
                lc, lp, pb, dictSize, niceLength);
    }

    @Override
    int getNextSymbol() {
        Match match = getNextMatch();
        int avail = Math.min(matchFinder.getAvail(), MATCH_LEN_MAX);
        state = -1;
        if (avail < 2) {
            return 1;
        }

        int repLen = 0;
        int rep = 0;
        for (int i = 0; i < 4; i++) {
            int len = matchFinder.getMatchLen(reps[i], avail);
            if (len > repLen) {
                repLen = len;
                rep = i;
            }
        }
        int mainLen = match.count > 0 ? match.len[match.count - 1] : 0;

        int len = 1;
        if (repLen >= 2 && repLen + 1 >= mainLen) {
            state = rep;
            len = repLen;
        } else if (mainLen >= 2) {
            state = match.dist[match.count - 1] + 4;
            len = mainLen;
        }
        skipBytes(len - 1);
        return len;
    }
}
