package DravoDor;

/**
 * Copies the connection's settings into a table's settings.
 */
public final class SettingsCopier {
    private SettingsCopier() {
    }

    /** Gives the settings each HTTP setting of the connection they lack (HttpSettings names the keys). */
    public static void copy(PropertyBag settings, ConnectionProps connection) throws AuthException {
        if (connection instanceof RequestContext) {
            HttpSettings.apply(settings, (RequestContext) connection);
        }
    }
}
