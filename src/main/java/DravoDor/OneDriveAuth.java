package DravoDor;

/**
 * The sign-in steps of onedrive://: Azure AD as for SharePoint, with Microsoft Graph's scopes
 * (GraphAuthenticator). The app is the connection's own (OAuthClientId, OAuthClientSecret).
 */
class OneDriveAuth implements AuthHandler {

    @Override
    public void configure(ConnectionProps ctx, Request client, PropertyBag inOut) throws AuthException {
        PropertyBag accessToken = new GraphAuthenticator().authenticate(client);
        accessToken.setValue("oauthversion", "2.0");
        StringUtils.copyProperties(accessToken, inOut, false);
    }

    @Override
    public void authorize(ConnectionProps ctx, Request client, PropertyBag inOut, RowHandler output) throws AuthException {
        new OAuthAuthenticator().authenticate(client, new GraphAuthenticator());
    }

    @Override
    public void retry(ConnectionProps ctx, Request client, PropertyBag inOut, RowHandler output) throws AuthException {
        output.onRows(new java.util.ArrayList<PropertyBag>(java.util.Arrays.asList(client.executeOperation(new TokenCall(), inOut))));
    }

    @Override
    public void refresh(ConnectionProps ctx, Request client, PropertyBag inOut, RowHandler output) throws AuthException {
        // A refresh requests a new token the same way.
        retry(ctx, client, inOut, output);
    }

    /** A new Graph access token from Azure AD (OAuthAuthenticator with GraphAuthenticator's settings), as OAuthAccessToken. */
    static class TokenCall implements Authenticator {
        @Override
        public String getName() {
            return "OneDriveTokenCall";
        }

        @Override
        public void execute(Request request) throws AuthException {
            RequestContext conn = (RequestContext) request.getAttribute("connection");
            GraphAuthenticator graph = new GraphAuthenticator();
            request.setValue("OAuthAccessToken", new OAuthAuthenticator().runOAuthFlow(request, graph, graph.authenticate(request),
                    new ConnectionPropsWrapper(conn), graph.getResourceUrl(), false));
            request.push();
        }
    }
}
