/*
 * Routes both read methods to one of two streams by sourceIndex and closes the separate inner
 * stream only when asked.
 */
package DravoDor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads from one of two underlying streams, chosen by the source index.
 */
public class SwitchableInputStream extends InputStream {
    private InputStream inner;
    private int sourceIndex;
    private PrimaryStream primaryStream;
    private AlternateStream alternateStream;
    private boolean closeInner;

    @Override
    public int read() throws IOException {
        // Any index other than 0 selects the alternate stream.
        if (sourceIndex == 0)
            return primaryStream.read();

        return alternateStream.read();
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (sourceIndex == 0)
            return primaryStream.read(buffer, offset, length);

        return alternateStream.read(buffer, offset, length);
    }

    @Override
    public void close() {
        // Only inner is closed, and only when closeInner is set; the primary and alternate streams
        // stay open. An IOException is rethrown as an unchecked ErrorException.
        if (closeInner) {
            try {
                inner.close();
            } catch (IOException ioe) {
                throw new ErrorException(ioe);
            }
        }
    }
}
