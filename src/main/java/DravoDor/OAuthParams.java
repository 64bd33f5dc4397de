package DravoDor;

/**
 * OAuth 2.0 tokens the AWS sign-ins need.
 */
public final class OAuthParams {
    /** The token endpoint of Azure AD; {0} is the tenant. */
    public static final String defaultUrl = "https://login.microsoftonline.com/{0}/oauth2/token";

    private OAuthParams() {
    }

    /**
     * Gets the user's SAML 2.0 token from Azure AD (password grant, requested token type saml2) for
     * the AWS sign-in resource and sets it as OAuthAccessToken. The token endpoint is
     * OAuthAccessTokenUrl, else that of AzureTenant (SSOProperties Tenant); the client is
     * OAuthClientId / OAuthClientSecret (SSOProperties ApplicationId); the resource SSOProperties
     * Resource, else AWS's SAML sign-in.
     */
    public static void addDefaultOAuth2Params(ConnectionSettings settings, PropertyBag params, String prefix, String suffix) throws AuthException {
        String tenant = StringUtils.defaultIfEmpty(settings.getString("AzureTenant"), IdentityProviderDetector.ssoProperty(settings, "Tenant"));
        String url = settings.getString("OAuthAccessTokenUrl");
        if (StringUtils.isEmpty(url)) {
            if (StringUtils.isEmpty(tenant)) {
                throw ErrorFactory.create(ErrorCategory.AWS, "The AzureTenant must be specified to sign in through Azure AD.");
            }
            url = StringUtils.format(defaultUrl, tenant);
        }
        String clientId = StringUtils.defaultIfEmpty(settings.getString("OAuthClientId"), IdentityProviderDetector.ssoProperty(settings, "ApplicationId"));
        String resource = StringUtils.defaultIfEmpty(IdentityProviderDetector.ssoProperty(settings, "Resource"), "https://signin.aws.amazon.com/saml");
        String reply = SsoRequests.send(settings, "POST", url, null, null, "grant_type", "password", "username", settings.getString("User"),
                "password", settings.getString("Password"), "client_id", clientId, "client_secret",
                StringUtils.defaultIfEmpty(settings.getString("OAuthClientSecret"), ""), "resource", resource,
                "requested_token_type", "urn:ietf:params:oauth:token-type:saml2");
        JsonDocument doc = new JsonDocument();
        doc.setInput(reply);
        doc.parse();
        if (!doc.tryXPath("/json/access_token")) {
            throw ErrorFactory.create(ErrorCategory.AWS, "Azure AD gave no token.");
        }
        params.setValue("OAuthAccessToken", doc.getText());
    }

    /** The connection's OAuth names under the names the flows read: OAuthAccessToken as token, OAuthClientId as client_id, ... */
    public static void normalizeAuthParams(PropertyBag params) throws AuthException {
        String[][] names = { { "OAuthAccessToken", "token" }, { "OAuthClientId", "client_id" }, { "OAuthClientSecret", "client_secret" },
                { "OAuthRefreshToken", "refresh_token" }, { "Scope", "scope" } };
        for (String[] n : names) {
            if (StringUtils.isEmpty(params.getString(n[1])) && !StringUtils.isEmpty(params.getString(n[0]))) {
                params.setValue(n[1], params.getString(n[0]));
            }
        }
    }

    /**
     * Puts the client of the settings (prefix + name + suffix: OAuthClientId, OAuthClientSecret,
     * CallbackURL) into the parameters as client_id, client_secret and callback_url where they
     * have none; an empty OAuthAccessTokenUrl is taken from the path (a "{0}" in it is the
     * AzureTenant) when the settings name a tenant.
     */
    public static void addOAuth2Params(ConnectionSettings settings, PropertyBag params, String prefix, String suffix, String path) throws AuthException {
        String p = prefix == null ? "" : prefix;
        String x = suffix == null ? "" : suffix;
        String[][] names = { { "OAuthClientId", "client_id" }, { "OAuthClientSecret", "client_secret" }, { "CallbackURL", "callback_url" } };
        for (String[] n : names) {
            if (StringUtils.isEmpty(params.getString(n[1]))) {
                params.setValue(n[1], StringUtils.defaultIfEmpty(settings.getString(p + n[0] + x), settings.getString(n[0])));
            }
        }
        String tenant = settings.getString("AzureTenant");
        if (StringUtils.isEmpty(params.getString("OAuthAccessTokenUrl")) && !StringUtils.isEmpty(path) && !StringUtils.isEmpty(tenant)) {
            params.setValue("OAuthAccessTokenUrl", StringUtils.format(path, tenant));
        }
    }
}
