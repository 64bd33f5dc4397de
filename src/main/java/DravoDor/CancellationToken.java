package DravoDor;

/**
 * Asks long work of a request to stop.
 */
public class CancellationToken {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
