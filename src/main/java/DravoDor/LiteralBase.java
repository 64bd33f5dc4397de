package DravoDor;

/**
 * Picks the literal sub-coder from the high lc bits of the previous byte and the low lp bits of
 * the position.
 */
abstract class LiteralBase {
    private final int lc;
    private final int lpMask;

    LiteralBase(int lc, int lp) {
        this.lc = lc;
        this.lpMask = (1 << lp) - 1;
    }

    final int getSubCoderIndex(int prevByte, int pos) {
        return (prevByte >> (8 - lc)) + ((pos & lpMask) << lc);
    }
}
