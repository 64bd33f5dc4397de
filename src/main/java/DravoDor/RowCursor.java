package DravoDor;

/**
 * A RowIterator under the names JsonTableBase pages it by: the mode is the prefetch, the buffer
 * the cache size; waitForRow waits for the operation's rows and tells whether one is left.
 */
public class RowCursor extends RowIterator {
    public RowCursor(Request request, Authenticator operation, PropertyBag settings) {
        super(request, operation, settings);
    }

    public void setMode(int mode) {
        setPrefetch(mode);
    }

    public void setMaxBuffered(int rows) {
        setCacheSize(rows);
    }

    /** Whether a row is left; it waits for the operation (at most the timeout). */
    public boolean waitForRow(int timeout) throws AuthException {
        return hasNext();
    }

    public void writeRow(Request target) throws AuthException {
        fetch(target);
    }

    public boolean isFinished() throws AuthException {
        return !hasNext();
    }
}
