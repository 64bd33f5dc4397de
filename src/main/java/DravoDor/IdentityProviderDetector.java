package DravoDor;

/**
 * The identity provider of a connection, from its AuthScheme (AwsOkta, AwsADFS, AwsAzureAD,
 * AwsPingFederate, Keycloak; case ignored), and the provider settings of its SSOProperties.
 */
public final class IdentityProviderDetector {
    private IdentityProviderDetector() {
    }

    /** The provider; a SAML provider without a User and Password is an error. */
    public static IdentityProvider detect(ConnectionSettings settings) throws AuthException {
        String scheme = StringUtils.defaultIfEmpty(settings.getString("authscheme"), "").toLowerCase();
        IdentityProvider provider;
        if (scheme.equals("awsokta") || scheme.equals("okta")) {
            provider = IdentityProvider.OKTA;
        } else if (scheme.equals("awsadfs") || scheme.equals("adfs")) {
            provider = IdentityProvider.ADFS;
        } else if (scheme.equals("awsazuread") || scheme.equals("azuread")) {
            provider = IdentityProvider.AZURE_AD;
        } else if (scheme.equals("awspingfederate") || scheme.equals("pingfederate")) {
            provider = IdentityProvider.PING_FEDERATE;
        } else if (scheme.equals("keycloak")) {
            return IdentityProvider.KEYCLOAK;
        } else {
            return IdentityProvider.NONE;
        }
        if (StringUtils.isEmpty(settings.getString("User")) || StringUtils.isEmpty(settings.getString("Password"))) {
            throw ErrorFactory.create(ErrorCategory.AWS, "A User and Password are required to sign in through the {0} identity provider.", nameOf(provider));
        }
        return provider;
    }

    /** Copies the Name=Value pairs of SSOProperties (separated by ;) into the parameters. */
    public static void applyProviderSettings(ConnectionSettings settings, PropertyBag params) throws AuthException {
        for (String pair : StringUtils.split(settings.getString("SSOProperties"), true, ";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.setValue(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
    }

    /** The value of one SSOProperties pair, or null. */
    static String ssoProperty(ConnectionSettings settings, String name) throws AuthException {
        for (String pair : StringUtils.split(settings.getString("SSOProperties"), true, ";")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).trim().equalsIgnoreCase(name)) {
                return pair.substring(eq + 1).trim();
            }
        }
        return null;
    }

    public static String nameOf(IdentityProvider provider) {
        switch (provider) {
            case OKTA: return "Okta";
            case ADFS: return "ADFS";
            case AZURE_AD: return "Azure AD";
            case PING_FEDERATE: return "PingFederate";
            case KEYCLOAK: return "Keycloak";
            default: return "None";
        }
    }

    /** The identity provider of a connection (as detect of its settings). */
    public static IdentityProvider detect(ConnectionProps config) throws AuthException {
        return detect(new ConnectionPropsWrapper((RequestContext) config));
    }

    /** The SSOProperties of a connection as settings of their own (as applyProviderSettings). */
    public static void applySsoProperties(ConnectionProps config, PropertyBag settings) throws AuthException {
        applyProviderSettings(new ConnectionPropsWrapper((RequestContext) config), settings);
    }
}
