package DravoDor;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A download in progress: the bytes go to the output of the transfer state, counted since the
 * last range began; commit marks the file complete.
 */
public class TransferProgress {
    private final CommandOperations operations;
    private boolean committed;
    private long transferred;

    public TransferProgress(CommandOperations operations) {
        this.operations = operations;
    }

    public void setCommitted(boolean committed) {
        this.committed = committed;
    }

    public boolean isCommitted() {
        return committed;
    }

    /** The bytes written since the current range began. */
    public long getTransferred() {
        return transferred;
    }

    /** Starts counting a new range. */
    public void beginRange() {
        transferred = 0;
    }

    public void write(byte[] data, int offset, int length) throws AuthException {
        try {
            OutputStream out = operations.getOutputStream();
            out.write(data, offset, length);
            transferred += length;
        } catch (IOException e) {
            throw ErrorFactory.wrap(e);
        }
    }

    public void commit() {
        committed = true;
    }

    public void close() {
        transferred = 0;
    }
}
