package DravoDor;

import org.tukaani.xz.ArrayCache;
import org.tukaani.xz.lz.LZEncoder;
import org.tukaani.xz.lz.Matches;

/**
 * The LZ window and its match finder, over org.tukaani:xz's. Bytes are counted back from the
 * position read last; distances are one less than the distance in bytes.
 */
class MatchFinder {
    private final LZEncoder window;

    MatchFinder(int dictSize, int extraSizeBefore, int extraSizeAfter, int niceLength, int finder, int depthLimit) {
        window = LZEncoder.getInstance(dictSize, extraSizeBefore, extraSizeAfter, niceLength,
                EncoderBase.MATCH_LEN_MAX, finder, depthLimit, ArrayCache.getDummyCache());
    }

    /**
     * Copies as much of the data into the window as fits and returns how much that was.
     */
    int fillWindow(byte[] data, int offset, int length) {
        return window.fillWindow(data, offset, length);
    }

    /**
     * No more data follows: the last bytes can be encoded too.
     */
    void setFinishing() {
        window.setFinishing();
    }

    int getByte(int backward) {
        return window.getByte(backward);
    }

    int getPos() {
        return window.getPos();
    }

    int getAvail() {
        return window.getAvail();
    }

    boolean isStarted() {
        return window.isStarted();
    }

    boolean isAvailable(int alreadyRead) {
        return window.hasEnoughData(alreadyRead);
    }

    int getMatchLen(int dist, int lenLimit) {
        return window.getMatchLen(dist, lenLimit);
    }

    int getMatchLen(int forward, int dist, int lenLimit) {
        return window.getMatchLen(forward, dist, lenLimit);
    }

    Match findMatch() {
        Matches matches = window.getMatches();
        return new Match(matches.len, matches.dist, matches.count);
    }

    boolean validate(Match match) {
        int lenLimit = Math.min(getAvail(), EncoderBase.MATCH_LEN_MAX);
        for (int i = 0; i < match.count; i++) {
            if (getMatchLen(match.dist[i], lenLimit) != match.len[i]) {
                return false;
            }
        }
        return true;
    }

    void skip(int length) {
        window.skip(length);
    }
}
