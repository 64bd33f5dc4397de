package DravoDor;

import java.io.InputStream;

/**
 * An in-memory input stream that more bytes can be appended to; a read finding none left returns
 * -1, and a later append makes it read on.
 */
class AppendableInputStream extends InputStream {
    private final BinaryBuffer bytes = new BinaryBuffer();

    AppendableInputStream(byte[] data) {
        bytes.append(data);
    }

    void append(byte[] data, int offset, int length) {
        bytes.append(data, offset, length);
    }

    @Override
    public int read() {
        byte[] one = new byte[1];
        return read(one, 0, 1) > 0 ? one[0] & 0xFF : -1;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) {
        int n = Math.min(length, bytes.length());
        if (n == 0 && length > 0) {
            return -1;
        }
        System.arraycopy(bytes.getBytes(), 0, buffer, offset, n);
        bytes.remove(0, n);
        return n;
    }

    @Override
    public int available() {
        return bytes.length();
    }
}
