package DravoDor;

import org.tukaani.xz.rangecoder.RangeCoder;

/**
 * The probabilities of one literal sub-coder: 0x100 for the plain bit tree and 0x200 more for the
 * bits coded against a match byte.
 */
abstract class SubBase {
    final short[] probs = new short[0x300];

    void reset() {
        RangeCoder.initProbs(probs);
    }
}
