package DravoDor;

/**
 * OAuth parameters of a request.
 */
public final class OAuthParams {
    private OAuthParams() {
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
}
