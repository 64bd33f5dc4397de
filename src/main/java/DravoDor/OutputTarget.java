package DravoDor;

import java.io.OutputStream;

/**
 * Where a download goes.
 */
public interface OutputTarget {
    OutputStream getStream() throws AuthException;

    void close() throws AuthException;
}
