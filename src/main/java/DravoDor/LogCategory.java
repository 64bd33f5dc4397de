package DravoDor;

/**
 * The category a log line is written under; its name leads the line.
 */
public enum LogCategory {
    DEFAULT, DATA_SOURCE, WARNING, METADATA, ERROR, STATUS, SQL, LOG;

    /** The category for messages in the locale: the log has one language, so itself. */
    public LogCategory forLocale(java.util.Locale locale) {
        return this;
    }

    /** The category with a text that leads each of its messages. */
    public Prefixed prefixed(String prefix) {
        return new Prefixed(this, prefix);
    }

    /** A category with the text that leads its messages. */
    public static final class Prefixed {
        final LogCategory category;
        final String prefix;

        Prefixed(LogCategory category, String prefix) {
            this.category = category;
            this.prefix = prefix;
        }
    }
}
