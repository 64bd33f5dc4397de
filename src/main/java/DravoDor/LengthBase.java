package DravoDor;

import org.tukaani.xz.rangecoder.RangeCoder;

/**
 * The probabilities of a match length: two choice bits, then 3 bits per position state for
 * lengths 2..9 and 10..17, or 8 bits for 18..273.
 */
abstract class LengthBase {
    final short[] choice = new short[2];
    final short[][] lowCoder = new short[EncoderBase.POS_STATES_MAX][8];
    final short[][] midCoder = new short[EncoderBase.POS_STATES_MAX][8];
    final short[] highCoder = new short[256];

    void reset() {
        RangeCoder.initProbs(choice);
        for (int i = 0; i < lowCoder.length; i++) {
            RangeCoder.initProbs(lowCoder[i]);
            RangeCoder.initProbs(midCoder[i]);
        }
        RangeCoder.initProbs(highCoder);
    }
}
