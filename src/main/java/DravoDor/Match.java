package DravoDor;

/**
 * The matches found at one position, shortest first: len[i] bytes at distance dist[i] + 1. The
 * arrays are the match finder's and are overwritten by its next search.
 */
final class Match {
    final int[] len;
    final int[] dist;
    final int count;

    Match(int[] len, int[] dist, int count) {
        this.len = len;
        this.dist = dist;
        this.count = count;
    }
}
