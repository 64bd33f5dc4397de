package DravoDor;

import org.tukaani.xz.delta.DeltaDecoder;

/**
 * The 7z Delta filter, decoding. Its one property byte is the distance less one.
 */
class BasicBlockDecoder extends BlockDecoder {
    private int distance = 1;
    private DeltaDecoder filter;

    BasicBlockDecoder() {
        reset();
    }

    @Override
    void init(byte[] properties) {
        if (properties.length > 0) {
            distance = (properties[0] & 0xFF) + 1;
        }
        reset();
    }

    @Override
    void reset() {
        filter = new DeltaDecoder(distance);
    }

    @Override
    int decode(byte[] buffer, int length, boolean last) {
        filter.decode(buffer, 0, length);
        return length;
    }
}
