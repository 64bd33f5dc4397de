package DravoDor;

/**
 * Copies the HTTP settings of a connection (proxy, timeout, trust store, ...) into a request's
 * parameters, as HttpSettings names them; a value already in the parameters is kept.
 */
public final class SettingsCopier {
    private SettingsCopier() {
    }

    public static void copy(PropertyBag params, RequestContext connection) throws AuthException {
        HttpSettings.apply(params, connection);
    }
}
