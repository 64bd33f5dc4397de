package DravoDor;

/**
 * Debug and warning notes of the storage classes (through ConnectionContext.debug).
 */
public final class Diagnostics {
    private Diagnostics() {
    }

    public static void debug(Throwable e) {
        ConnectionContext.debug(StringUtils.getMessage(e));
    }

    public static void warn(Throwable e) {
        ConnectionContext.debug("warning: " + StringUtils.getMessage(e));
    }
}
