package DravoDor;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sink for exceptions that are caught and not rethrown (RuntimeUtil.waitFor): they go to the
 * driver's log at FINE.
 */
class ErrorReporter {
    private static final Logger LOG = Logger.getLogger("DravoDor");

    public static void report(Throwable error) {
        LOG.log(Level.FINE, error.toString(), error);
    }
}
