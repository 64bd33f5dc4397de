package DravoDor;

/**
 * The LZMA state: which kinds of symbol came last, in 12 states. Below 7 the last symbol was a
 * literal, so the next literal is coded plainly; from 7 up it follows a match and is coded
 * against the byte at the last distance.
 */
final class LzmaState {
    static final int STATES = 12;

    private int state = 0;

    void reset() {
        state = 0;
    }

    void set(LzmaState other) {
        state = other.state;
    }

    int getIndex() {
        return state;
    }

    boolean isCharState() {
        return state < 7;
    }

    void updateChar() {
        state = state < 4 ? 0 : state < 10 ? state - 3 : state - 6;
    }

    void updateMatch() {
        state = state < 7 ? 7 : 10;
    }

    void updateRep() {
        state = state < 7 ? 8 : 11;
    }

    void updateShortRep() {
        state = state < 7 ? 9 : 11;
    }
}
