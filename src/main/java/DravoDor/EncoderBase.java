package DravoDor;

import org.tukaani.xz.rangecoder.RangeCoder;

/**
 * What an LZMA coder keeps besides its literal and length coders: the four last distances, the
 * state and the probabilities of the match, rep and distance bits.
 */
abstract class EncoderBase {
    static final int POS_STATES_MAX = 16;
    static final int MATCH_LEN_MAX = 273;

    final int posMask;
    final int[] reps = new int[4];
    final LzmaState stateMachine = new LzmaState();
    final short[][] isMatch = new short[LzmaState.STATES][POS_STATES_MAX];
    final short[] isRep = new short[LzmaState.STATES];
    final short[] isRepG0 = new short[LzmaState.STATES];
    final short[] isRepG1 = new short[LzmaState.STATES];
    final short[] isRepG2 = new short[LzmaState.STATES];
    final short[][] isRep0Long = new short[LzmaState.STATES][POS_STATES_MAX];
    // six-bit distance slots, one tree per length state
    final short[][] posSlotEncoder = new short[4][64];
    // the footer bits of slots 4..13, which cover distances 4..127
    final short[][] posEncoders = new short[10][];
    final short[] alignEncoder = new short[16];

    EncoderBase(int pb) {
        posMask = (1 << pb) - 1;
        for (int slot = 4; slot < 14; slot++) {
            posEncoders[slot - 4] = new short[1 << ((slot >>> 1) - 1)];
        }
    }

    /**
     * Lengths 2, 3 and 4 have their own distance state, longer ones share the fourth.
     */
    static int getLenToPosState(int len) {
        return len < 6 ? len - 2 : 3;
    }

    public void reset() {
        java.util.Arrays.fill(reps, 0);
        stateMachine.reset();
        for (int i = 0; i < LzmaState.STATES; i++) {
            RangeCoder.initProbs(isMatch[i]);
            RangeCoder.initProbs(isRep0Long[i]);
        }
        RangeCoder.initProbs(isRep);
        RangeCoder.initProbs(isRepG0);
        RangeCoder.initProbs(isRepG1);
        RangeCoder.initProbs(isRepG2);
        for (short[] probs : posSlotEncoder) {
            RangeCoder.initProbs(probs);
        }
        for (short[] probs : posEncoders) {
            RangeCoder.initProbs(probs);
        }
        RangeCoder.initProbs(alignEncoder);
    }
}
