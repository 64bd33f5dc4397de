package DravoDor;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The rows of an operation run on a table's settings, read one at a time into the request that
 * fetches them. The operation runs on a thread of its own: at once with a prefetch, else on the
 * first read, which waits for it at most the timeout (seconds; 0 without limit). The runtime
 * hands an operation's rows over when it ends, so they are all held; the cache size is kept
 * and read no further.
 */
public class RowIterator {
    private final Request request;
    private final Authenticator operation;
    private final PropertyBag settings;
    private CompletableFuture<PropertyBag[]> run;
    private PropertyBag[] rows;
    private int next;
    private int timeout;
    private int cacheSize;

    public RowIterator(Request request, Authenticator operation, PropertyBag settings) {
        this.request = request;
        this.operation = operation;
        this.settings = settings;
    }

    /** With a prefetch above 0 the operation starts at once. */
    public void setPrefetch(int prefetch) {
        if (prefetch > 0) {
            start();
        }
    }

    public void setTimeout(int seconds) {
        this.timeout = seconds;
    }

    public void setCacheSize(int rows) {
        this.cacheSize = rows;
    }

    private void start() {
        if (this.run == null) {
            this.run = CompletableFuture.supplyAsync(() -> this.request.executeOperation(this.operation, this.settings));
        }
    }

    public boolean hasNext() throws AuthException {
        if (this.rows == null) {
            start();
            try {
                this.rows = this.timeout > 0 ? this.run.get(this.timeout, TimeUnit.SECONDS) : this.run.get();
            } catch (TimeoutException e) {
                this.run.cancel(true);
                throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "The read timed out after {0} seconds.", this.timeout);
            } catch (ExecutionException e) {
                throw ErrorFactory.wrap(e.getCause(), ErrorCategory.DATA_SOURCE);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw ErrorFactory.wrap(e, ErrorCategory.DATA_SOURCE);
            }
        }
        return this.next < this.rows.length;
    }

    /** Gives the next row out of the request. */
    public void fetch(Request target) throws AuthException {
        if (!hasNext()) {
            return;
        }
        target.getInputItem().copyFrom(this.rows[this.next++]);
        target.push();
    }
}
