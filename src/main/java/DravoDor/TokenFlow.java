package DravoDor;

/**
 * Base of the sign-in flows of the storage types. The token comes from the connection:
 * OAuthAccessToken (copied as token by DataSourcePaths.copyOAuthSettings), else, on a connection
 * whose AuthScheme signs in, one from its token URL for the scope the type asks for
 * (OAuthRequestAuth); a flow gives it as its row, or an error when there is none.
 */
abstract class TokenFlow implements Authenticator {
    @Override
    public void execute(Request request) throws AuthException {
        String token = StringUtils.valueOrDefault(request.getString("token"), request.getString("OAuthAccessToken"));
        if (StringUtils.isEmpty(token)) {
            RequestContext conn = (RequestContext) request.getAttribute("connection");
            token = conn == null ? null : conn.getProperty("OAuthAccessToken");
            if (StringUtils.isEmpty(token) && conn != null && OAuthRequestAuth.isOAuthScheme(conn.getProperty("AuthScheme"))) {
                token = OAuthRequestAuth.accessToken(request, conn, request.getString("scope"));
            }
        }
        if (StringUtils.isEmpty(token)) {
            throw ErrorFactory.create(ErrorCategory.OAUTH, "{0}: no OAuthAccessToken is set for the connection.", getName());
        }
        request.setValue("OAuthAccessToken", token);
        request.push();
    }
}
