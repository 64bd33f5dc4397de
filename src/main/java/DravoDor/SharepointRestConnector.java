package DravoDor;

import java.util.HashMap;

class SharepointRestConnector extends ConnectionType {

    /**
     * The constructor is private, so this is the only instance.
     */
    public static final SharepointRestConnector INSTANCE = new SharepointRestConnector();

    private SharepointRestConnector() {
        super("sharepoint rest",
                "sprest://",
                false,
                false,
                false,
                false
        );
    }

    @Override
    public HashMap<String, String> loadSettings(String url) throws AuthException {
        return StorageUtils.parseSettings(this, url);
    }

    @Override
    public void configure(ConnectionProps opts, Request client, PropertyBag out) throws AuthException {
        // When StorageBaseURL is blank, a non-blank SharepointUrl from the options is copied in
        // before validation.
        if(StringUtils.isNullOrEmpty(out.getString("StorageBaseURL"))
                && !StringUtils.isNullOrEmpty(opts.getString("SharepointUrl"))) {
            out.setValue("StorageBaseURL", opts.getString("SharepointUrl"));
        }

        DataSourcePaths.validateStorageBaseUrl(out, "https://subdomain.sharepoint.com");
    }

    @Override
    protected StorageProvider createProvider(ConnectionContext ctx, CommandOperations operation) throws AuthException {
        return new SharepointFileSystem(ctx, operation);
    }

    @Override
    public AuthHandler createAuth(ConnectionProps opts, PropertyBag inOut) throws AuthException {
        return new SharepointOAuthHandler();
    }

    static class SharepointOAuthHandler implements AuthHandler {
        private SharepointOAuthHandler() {
        }

        @Override
        public void configure(ConnectionProps ctx, Request client, PropertyBag inOut) throws AuthException {
            // The token result is tagged as OAuth 2.0, and its grant_type is copied to granttype
            // before all entries are merged into inOut.
            AzureAuthenticator auth = new AzureAuthenticator();
            PropertyBag accessToken = auth.authenticate(client);
            accessToken.setValue("oauthversion", "2.0");
            accessToken.setValue("granttype", accessToken.getString("grant_type"));
            StringUtils.copyProperties(accessToken, inOut, false);
        }

        @Override
        public void authorize(ConnectionProps ctx, Request client, PropertyBag inOut, RowHandler output) throws AuthException {
            // The call classes are inner classes, which need an enclosing SharepointFileSystem, so
            // one is built with null context and operations only to create them.
            client.executeOperation(new SharepointFileSystem(null, null).new AuthorizationCall(), inOut);
        }

        @Override
        public void retry(ConnectionProps ctx, Request client, PropertyBag inOut, RowHandler output) throws AuthException {
            // The token call's rows are handed to output as a list.
            output.onRows(new java.util.ArrayList<PropertyBag>(java.util.Arrays.asList(client.executeOperation(new SharepointFileSystem(null, null).new TokenCall(), inOut))));
        }

        @Override
        public void refresh(ConnectionProps ctx, Request client, PropertyBag inOut, RowHandler output) throws AuthException {
            // A refresh repeats the token call that retry makes.
            retry(ctx, client, inOut, output);
        }
    }

}
