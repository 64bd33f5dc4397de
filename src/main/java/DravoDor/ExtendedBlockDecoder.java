/*
 * Runs the x86 branch converter in decode mode, starting at position 0; reset replaces the
 * converter, so its kept state starts over.
 */
package DravoDor;

import org.tukaani.xz.simple.X86;

/**
 * The 7z BCJ x86 filter, decoding.
 */
class ExtendedBlockDecoder extends BlockDecoder {
    private X86 filter;

    ExtendedBlockDecoder() {
        reset();
    }

    @Override
    void reset() {
        filter = new X86(false, 0);
    }

    @Override
    int decode(byte[] buffer, int length, boolean last) {
        return filter.code(buffer, 0, length);
    }
}
