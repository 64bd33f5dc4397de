package DravoDor;

/**
 * The bearer token of a request on a connection with an OAuth AuthScheme (OAuth, OAuthClient,
 * OAuthPassword, OAuthPKCE; Azure AD: AzureServicePrincipal, AzurePassword): the connection's
 * OAuthAccessToken, or, when it has none or it expires within a minute, a new one from the token
 * URL (OAuthAuthorizer, for Azure AD AzureOAuthClient with the tenant's endpoints, with
 * OAuthProcedure: the refresh token when there is one, else the client or password grant), kept on the connection
 * with its refresh token and expiry (OAuthExpiresAt, milliseconds). AzureServicePrincipalCert (a
 * certificate's JWT assertion) and AzureMSI (the managed-identity endpoint) get a new token for
 * each request from OAuthAuthenticator.
 */
public final class OAuthRequestAuth {
    private static final long MARGIN = 60000L;

    private OAuthRequestAuth() {
    }

    public static boolean isOAuthScheme(String scheme) {
        return StringUtils.contains(new String[] { "OAuth", "OAuthClient", "OAuthPassword", "OAuthPKCE", "AzureServicePrincipal", "AzurePassword", "AzureServicePrincipalCert", "AzureMSI" }, scheme);
    }

    /** Sets the request's Authorization to Bearer and the token, unless the request has one. */
    public static void apply(Request request, PropertyBag bag, RequestContext context) throws AuthException {
        if (!isOAuthScheme(context.getProperty("AuthScheme")) || !StringUtils.isEmpty(bag.getString("authentication"))) {
            return;
        }
        bag.setValue("authentication", "Bearer " + accessToken(request, context, null));
    }

    /**
     * The connection's access token, or a new one as above when it has none or it is about to
     * expire; a scope given is asked for in place of the connection's.
     */
    static String accessToken(Request request, RequestContext context, String scope) throws AuthException {
        if (StringUtils.contains(new String[] { "AzureServicePrincipalCert", "AzureMSI" }, context.getProperty("AuthScheme"))) {
            // OAuthAuthenticator gives the token alone, without its expiry: each request gets a new one.
            return new OAuthAuthenticator().getAccessToken(new ConnectionPropsWrapper(context), request);
        }
        String token = context.getProperty("OAuthAccessToken");
        String expiresAt = context.getProperty("OAuthExpiresAt");
        boolean expired = !StringUtils.isEmpty(expiresAt) && Long.parseLong(expiresAt) - MARGIN <= System.currentTimeMillis();
        if (StringUtils.isEmpty(token) || expired) {
            PropertyBag params = request.createItem();
            if (!StringUtils.isEmpty(context.getProperty("OAuthRefreshToken"))) {
                params.setValue("GrantType", "REFRESH");
            }
            OAuthAuthorizer authorizer = new OAuthAuthorizer();
            if (StringUtils.startsWith(context.getProperty("AuthScheme"), "Azure", true)) {
                for (String key : new String[] { "AzureEnvironment", "OAuthEndpointVersion", "Scope" }) {
                    params.setValue(key, context.getProperty(key));
                }
                authorizer = new AzureOAuthClient(context.getProperty("AzureADResource"), params);
            }
            if (!StringUtils.isEmpty(scope)) {
                params.setValue("Scope", scope);
            }
            PropertyBag[] rows = authorizer.sendRequestForResults(request, params);
            if (rows.length == 0 || StringUtils.isEmpty(rows[0].getString("OAuthAccessToken"))) {
                throw ErrorFactory.create(ErrorCategory.OAUTH, "The token URL gave no access token.");
            }
            token = rows[0].getString("OAuthAccessToken");
            context.setProperty("OAuthAccessToken", token);
            if (!StringUtils.isEmpty(rows[0].getString("OAuthRefreshToken"))) {
                context.setProperty("OAuthRefreshToken", rows[0].getString("OAuthRefreshToken"));
            }
            String expiresIn = rows[0].getString("ExpiresIn");
            context.setProperty("OAuthExpiresAt", StringUtils.isEmpty(expiresIn) ? null
                    : Long.toString(System.currentTimeMillis() + Long.parseLong(expiresIn.trim()) * 1000L));
        }
        return token;
    }
}
