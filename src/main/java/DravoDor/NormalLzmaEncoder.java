package DravoDor;

import org.tukaani.xz.lz.LZEncoder;

/**
 * LZMA by price: from the current position up to the end of the longest match, the cheapest way
 * to reach each position (literal, short rep, repeated-distance or new match) is kept in a
 * MatchState, and the symbols of the cheapest path to the end are handed out one by one.
 */
final class NormalLzmaEncoder extends LzmaEncoder {
    private static final int OPTS = 4096;

    private final MatchState[] opts = new MatchState[OPTS];
    private final int[] pathLength = new int[OPTS];
    private final int[] pathBack = new int[OPTS];
    private int pathCount = 0;

    /**
     * The match finder sizes its own hash tables, so the cache sizes are not used.
     */
    NormalLzmaEncoder(RangeEncoder rc, int lc, int lp, int pb, int dictSize, int niceLength,
            int depthLimit, int cacheSize, int bt4CacheSize) {
        super(rc, new MatchFinder(dictSize, OPTS, OPTS, niceLength, LZEncoder.MF_BT4, depthLimit),
                lc, lp, pb, dictSize, niceLength);
        for (int i = 0; i < OPTS; i++) {
            opts[i] = new MatchState();
        }
    }

    @Override
    public void reset() {
        super.reset();
        pathCount = 0;
    }

    @Override
    int getNextSymbol() {
        // symbols left from the last search; the match finder is already past them
        if (pathCount > 0) {
            pathCount--;
            state = pathBack[pathCount];
            return pathLength[pathCount];
        }

        Match match = getNextMatch();
        int avail = Math.min(matchFinder.getAvail(), MATCH_LEN_MAX);
        state = -1;
        if (avail < 2) {
            return 1;
        }

        int end = 0;
        for (int rep = 0; rep < 4; rep++) {
            int len = matchFinder.getMatchLen(reps[rep], avail);
            if (len >= niceLength) {
                return take(rep, len);
            }
            end = Math.max(end, len);
        }
        if (match.count > 0) {
            int len = match.len[match.count - 1];
            if (len >= niceLength) {
                return take(match.dist[match.count - 1] + 4, len);
            }
            end = Math.max(end, len);
        }
        if (end < 2) {
            return 1;
        }

        updatePrices();
        opts[0].price = 0;
        opts[0].state.set(stateMachine);
        System.arraycopy(reps, 0, opts[0].reps, 0, 4);
        end = 0;
        for (int cur = 0; cur < Math.max(end, 1) && cur < OPTS - MATCH_LEN_MAX - 1; cur++) {
            if (cur > 0) {
                match = getNextMatch();
                avail = Math.min(matchFinder.getAvail(), MATCH_LEN_MAX);
                updateState(cur);
                int longest = match.count > 0 ? match.len[match.count - 1] : 0;
                if (longest >= niceLength) {
                    // a long match ends the search: the path runs through it
                    end = cur + longest;
                    opts[end].setLiteral(opts[cur].price, cur, match.dist[match.count - 1] + 4);
                    break;
                }
            }
            int reach = cur + Math.max(1, Math.min(avail, niceLength));
            for (int i = end + 1; i <= reach; i++) {
                opts[i].reset();
            }
            end = Math.max(end, reach);
            relaxFrom(cur, match, avail);
            while (opts[end].price == 1073741824) {
                end--;
            }
        }

        // walk back from the end, so the first symbol is the last one stored
        for (int pos = end; pos > 0; pos = opts[pos].length) {
            pathLength[pathCount] = pos - opts[pos].length;
            pathBack[pathCount] = opts[pos].literal;
            pathCount++;
        }
        // the match finder has to stand on the last byte of the path
        skipBytes(end - 1 - readPos);
        return getNextSymbol();
    }

    private int take(int back, int len) {
        state = back;
        skipBytes(len - 1);
        return len;
    }

    /**
     * Sets the state and distances at cur from the position and symbol it is reached by.
     */
    private void updateState(int cur) {
        MatchState opt = opts[cur];
        MatchState prev = opts[opt.length];
        opt.state.set(prev.state);
        System.arraycopy(prev.reps, 0, opt.reps, 0, 4);
        int back = opt.literal;
        if (back < 0) {
            opt.state.updateChar();
        } else if (back < 4) {
            if (back == 0 && cur - opt.length == 1) {
                opt.state.updateShortRep();
            } else {
                opt.state.updateRep();
            }
            int dist = opt.reps[back];
            System.arraycopy(opt.reps, 0, opt.reps, 1, back);
            opt.reps[0] = dist;
        } else {
            opt.state.updateMatch();
            System.arraycopy(opt.reps, 0, opt.reps, 1, 3);
            opt.reps[0] = back - 4;
        }
    }

    private void relax(int pos, int price, int from, int back) {
        if (price < opts[pos].price) {
            opts[pos].setLiteral(price, from, back);
        }
    }

    /**
     * Prices every symbol that can start at cur, where the match finder stands.
     */
    private void relaxFrom(int cur, Match match, int avail) {
        MatchState opt = opts[cur];
        LzmaState st = opt.state;
        int[] curReps = opt.reps;
        int pos = matchFinder.getPos();
        int posState = pos & posMask;
        int curByte = matchFinder.getByte(0);
        int matchByte = matchFinder.getByte(curReps[0] + 1);

        relax(cur + 1, opt.price + literalEncoder.getPrice(curByte, matchByte, matchFinder.getByte(1), pos, st),
                cur, -1);

        int anyMatchPrice = opt.price + getAnyMatchPrice(st, posState);
        int anyRepPrice = getAnyRepPrice(anyMatchPrice, st);
        if (curByte == matchByte) {
            relax(cur + 1, getShortRepPrice(anyRepPrice, st, posState), cur, 0);
        }
        if (avail < 2) {
            return;
        }

        for (int rep = 0; rep < 4; rep++) {
            int len = Math.min(matchFinder.getMatchLen(curReps[rep], avail), niceLength);
            for (int l = 2; l <= len; l++) {
                relax(cur + l, opt.price + getRepPriceFull(rep, l, st, posState), cur, rep);
            }
        }

        int normalMatchPrice = getNormalMatchPrice(anyMatchPrice, st);
        int l = 2;
        for (int i = 0; i < match.count; i++) {
            for (; l <= Math.min(match.len[i], niceLength); l++) {
                relax(cur + l, getPriceFull(normalMatchPrice, match.dist[i], l, posState), cur, match.dist[i] + 4);
            }
        }
    }
}
