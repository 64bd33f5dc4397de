package DravoDor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input read once and kept for the contexts of one connection: its first bytes (up to the
 * buffer size) can be read again after reset.
 */
public class DataStream extends BufferedInputStream {
    private final String url;

    public DataStream(String url, InputStream in, int bufferSize) {
        super(in, Math.max(bufferSize, 1));
        this.url = url;
        mark(Math.max(bufferSize, 1));
    }

    public String getUrl() {
        return url;
    }

    /** Back to the first byte, while no more than the buffer has been read. */
    public void rewind() throws IOException {
        reset();
        mark(buf.length);
    }
}
