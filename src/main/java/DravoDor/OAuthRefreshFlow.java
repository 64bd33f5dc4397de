package DravoDor;

/**
 * The OAuth 2.0 token refresh of a store; with useRefreshToken the GrantType is REFRESH.
 */
class OAuthRefreshFlow extends TokenFlow {
    private final boolean useRefreshToken;

    OAuthRefreshFlow(boolean useRefreshToken) {
        this.useRefreshToken = useRefreshToken;
    }

    @Override
    public String getName() {
        return "OAuthRefreshFlow";
    }

    @Override
    public void execute(Request request) throws AuthException {
        if (useRefreshToken && StringUtils.isEmpty(request.getString("GrantType"))) {
            request.setValue("GrantType", "REFRESH");
        }
        super.execute(request);
    }
}
