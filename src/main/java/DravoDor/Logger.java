package DravoDor;

import java.io.PrintStream;

/**
 * Writes log lines up to its verbosity to a stream; without a stream it writes nothing.
 */
public class Logger {
    private final int verbosity;
    private final PrintStream out;

    public Logger(int verbosity, PrintStream out) {
        this.verbosity = verbosity;
        this.out = out;
    }

    public boolean isEnabled(int level) {
        return this.out != null && level <= this.verbosity;
    }

    public void log(int level, LogCategory category, String message) {
        if (isEnabled(level)) {
            this.out.println(Clock.now().format("yyyy-MM-dd'T'HH:mm:ss.SSS") + " [" + category + "] " + message);
            this.out.flush();
        }
    }

    /** The message with {0}, {1} ... replaced by the arguments, after the category's prefix. */
    public void log(int level, LogCategory.Prefixed category, String message, Object... args) {
        log(level, category.category, category.prefix + " " + StringUtils.format(message, args));
    }

    public void log(int level, LogCategory category, Throwable ex) {
        log(level, category, StringUtils.getMessage(ex));
    }

    /** Whether anything is written at all. */
    public boolean isEnabled() {
        return this.out != null && this.verbosity > 0;
    }

    /** Logs bytes of a transfer under a label, as text. */
    public void log(String label, byte[] bytes, int offset, int length) {
        if (isEnabled()) {
            this.out.println(label + StringUtils.toText(bytes, offset, length));
            this.out.flush();
        }
    }
}
