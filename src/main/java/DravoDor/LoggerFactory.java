package DravoDor;

/**
 * The logger used where no connection gives one.
 */
public final class LoggerFactory {
    private static final Logger DEFAULT = new Logger(0, null);

    private LoggerFactory() {
    }

    /** A logger that writes nothing. */
    public static Logger getDefaultLogger() {
        return DEFAULT;
    }
}
