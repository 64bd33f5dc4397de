package DravoDor;

/**
 * The steps of an OAuth sign-in over an OAuthToken: the authorization URL, the OAuth 1.0 verifier
 * exchange and the OAuth 2.0 token grants.
 */
public final class OAuthFlow {
    private OAuthFlow() {
    }

    /** Takes the verifier the caller may give as code or verifier, and the client id given as client_id. */
    public static void prepare(PropertyBag params) throws AuthException {
        if (StringUtils.isEmpty(params.getString("OAuthVerifier"))) {
            params.setValue("OAuthVerifier", StringUtils.defaultIfEmpty(params.getString("Verifier"), params.getString("code")));
        }
        if (StringUtils.isEmpty(params.getString("OAuthClientId")) && !StringUtils.isEmpty(params.getString("client_id"))) {
            params.setValue("OAuthClientId", params.getString("client_id"));
        }
    }

    /** OAuth 1.0 with a verifier: the temporary token is exchanged, no authorization URL is needed. */
    public static boolean isExchangeFlow(PropertyBag params) throws AuthException {
        return "1.0".equals(params.getString("OAuthVersion")) && !StringUtils.isEmpty(params.getString("OAuthVerifier"));
    }

    /** The URL the user opens to grant access; for OAuth 1.0 the request token is fetched first. */
    public static String getAuthorizationUrl(OAuthToken token, Request request, boolean fetch) throws AuthException {
        if ("1.0".equals(token.getVersion())) {
            return token.oauth1RequestToken();
        }
        return token.oauth2AuthorizationUrl();
    }

    /** The OAuth 1.0 access token for the temporary token and its verifier. */
    public static void exchangeToken(OAuthToken token, Request request, boolean fetch) throws AuthException {
        token.oauth1AccessToken();
    }

    /** The token of the grant (OAuth 1.0: the access token for the temporary token); the mode is not read. */
    public static void requestToken(OAuthToken token, Request request, boolean fetch, int mode) throws AuthException {
        if ("1.0".equals(token.getVersion())) {
            token.oauth1AccessToken();
            return;
        }
        token.oauth2RequestToken();
    }
}
