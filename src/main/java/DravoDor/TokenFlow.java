package DravoDor;

/**
 * Base of the sign-in flows of the storage types. The token comes from the connection:
 * OAuthAccessToken (copied as token by DataSourcePaths.copyOAuthSettings); a flow gives it as
 * its row, or an error when the connection has none.
 */
abstract class TokenFlow implements Authenticator {
    @Override
    public void execute(Request request) throws AuthException {
        String token = StringUtils.valueOrDefault(request.getString("token"), request.getString("OAuthAccessToken"));
        if (StringUtils.isEmpty(token)) {
            RequestContext conn = (RequestContext) request.getAttribute("connection");
            token = conn == null ? null : conn.getProperty("OAuthAccessToken");
        }
        if (StringUtils.isEmpty(token)) {
            throw ErrorFactory.create(ErrorCategory.OAUTH, "{0}: no OAuthAccessToken is set for the connection.", getName());
        }
        request.setValue("OAuthAccessToken", token);
        request.push();
    }
}
