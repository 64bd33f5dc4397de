/*
 * Opens a local file for writing when constructed, hands that one stream to callers, and closes it
 * on close, turning any IOException into an AuthException.
 */
package DravoDor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A download written to a local file (appended to it when asked).
 */
public class FileTarget implements OutputTarget {
    private final OutputStream stream;

    public FileTarget(String path, boolean append) throws AuthException {
        try {
            // With append true, bytes go after the file's existing content; otherwise the file is
            // truncated.
            this.stream = new FileOutputStream(path, append);
        } catch (IOException e) {
            throw ErrorFactory.wrap(e);
        }
    }

    @Override
    public OutputStream getStream() {
        return stream;
    }

    @Override
    public void close() throws AuthException {
        try {
            stream.close();
        } catch (IOException e) {
            throw ErrorFactory.wrap(e);
        }
    }
}
