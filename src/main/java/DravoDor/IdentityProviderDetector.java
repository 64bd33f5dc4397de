package DravoDor;

/**
 * The identity provider a connection signs in through, by its AuthScheme, and its SSO settings.
 */
public final class IdentityProviderDetector {
    private IdentityProviderDetector() {
    }

    public static IdentityProvider detect(ConnectionProps config) {
        String scheme = StringUtils.defaultIfNull(config.getProperty("AuthScheme"), "").replace(" ", "").toUpperCase();
        switch (scheme) {
            case "OKTA":
                return IdentityProvider.OKTA;
            case "ADFS":
                return IdentityProvider.ADFS;
            case "AZUREAD":
                return IdentityProvider.AZURE_AD;
            case "PINGFEDERATE":
                return IdentityProvider.PING_FEDERATE;
            case "KEYCLOAK":
                return IdentityProvider.KEYCLOAK;
            default:
                return IdentityProvider.NONE;
        }
    }

    /** The SSOProperties ("Name=value;...") as settings of their own, where the settings have none. */
    public static void applySsoProperties(ConnectionProps config, PropertyBag settings) throws AuthException {
        for (String pair : StringUtils.splitOn(config.getProperty("SSOProperties"), true, ";", true)) {
            int eq = pair.indexOf('=');
            if (eq > 0 && StringUtils.isEmpty(settings.getString(pair.substring(0, eq).trim()))) {
                settings.setValue(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
    }
}
