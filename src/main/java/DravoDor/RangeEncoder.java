package DravoDor;

import java.io.IOException;
import java.io.OutputStream;
import org.tukaani.xz.ArrayCache;
import org.tukaani.xz.rangecoder.RangeEncoderToBuffer;

/**
 * The LZMA range coder, over org.tukaani:xz's, writing into a buffer of the given size. Prices are
 * the coder's estimates of the bits a symbol costs.
 */
class RangeEncoder {
    private final RangeEncoderToBuffer coder;

    RangeEncoder(int bufferSize) {
        coder = new RangeEncoderToBuffer(bufferSize, ArrayCache.getDummyCache());
    }

    void encodeBit(short[] probs, int index, int bit) {
        try {
            coder.encodeBit(probs, index, bit);
        } catch (IOException ex) {
            throw new Asn1Exception(ex);
        }
    }

    void encodeTree(short[] probs, int symbol) {
        try {
            coder.encodeBitTree(probs, symbol);
        } catch (IOException ex) {
            throw new Asn1Exception(ex);
        }
    }

    void encodeReverseTree(short[] probs, int symbol) {
        try {
            coder.encodeReverseBitTree(probs, symbol);
        } catch (IOException ex) {
            throw new Asn1Exception(ex);
        }
    }

    void encodeDirectBits(int value, int count) {
        try {
            coder.encodeDirectBits(value, count);
        } catch (IOException ex) {
            throw new Asn1Exception(ex);
        }
    }

    /**
     * The bytes the coder holds so far, including the ones that finish would flush.
     */
    int getPendingSize() {
        return coder.getPendingSize();
    }

    /**
     * Flushes the coder and returns the size of its output.
     */
    int finish() {
        return coder.finish();
    }

    void write(OutputStream out) throws IOException {
        coder.write(out);
    }

    void reset() {
        coder.reset();
    }

    static int getPrice(int prob, int bit) {
        return org.tukaani.xz.rangecoder.RangeEncoder.getBitPrice(prob, bit);
    }

    static int getTreePrice(short[] probs, int symbol) {
        return org.tukaani.xz.rangecoder.RangeEncoder.getBitTreePrice(probs, symbol);
    }

    static int getReverseTreePrice(short[] probs, int symbol) {
        return org.tukaani.xz.rangecoder.RangeEncoder.getReverseBitTreePrice(probs, symbol);
    }

    static int getDirectPrice(int count) {
        return org.tukaani.xz.rangecoder.RangeEncoder.getDirectBitsPrice(count);
    }
}
