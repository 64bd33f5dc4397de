package DravoDor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a zlib (RFC 1950) stream: the two header bytes, then the deflate data.
 */
class ZlibInputStream extends BufferedDecoderStream {

    ZlibInputStream(InputStream in) throws IOException {
        super(in);
        readHeaderByte();
        readHeaderByte();
    }

    /**
     * Partial input: a read that finds no more input returns 0 instead of ending the stream, so
     * input appended later is read on.
     */
    void setPartial(boolean partial) {
        setIgnoreEof(partial);
        if (partial) {
            markEof(true);
        }
    }
}
