package DravoDor;

/**
 * Statement settings as text.
 */
public final class SettingsCopier {
    private SettingsCopier() {
    }

    /** The SQL verb of the statement type, e.g. INSERT. */
    public static String getVerb(StatementType type) {
        return type.name();
    }
}
