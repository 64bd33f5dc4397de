package DravoDor;

import java.util.HashMap;

class SharepointRestConnector extends ConnectionType implements ConfigProvider {

    /**
     * This is a single shared instance; the private constructor prevents others.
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
    public HashMap<String, String> getDefaultProperties(String coreType) throws AuthException {
        return StorageHelper.loadDefaults(this, coreType);
    }

    @Override
    public void prepareProperties(ConnectionProps opts, Request client, PropertyBag out) throws AuthException {
        // SharepointUrl fills StorageBaseURL only when StorageBaseURL is empty, so an explicit
        // StorageBaseURL wins.
        if(StringUtils.isNullOrEmpty(out.getString("StorageBaseURL"))
                && !StringUtils.isNullOrEmpty(opts.getValue("SharepointUrl"))) {
            out.setValue("StorageBaseURL", opts.getValue("SharepointUrl"));
        }

        // Validation runs after the copy, so a value taken from SharepointUrl is checked too.
        DataSourcePaths.validateStorageBaseUrl(out, "https://subdomain.sharepoint.com");
    }

    @Override
    protected FileSystem createFileSystem(ConnectionContext ctx, Transport operation) throws AuthException {
        return new FileSystemWrapper(
                new SharepointFileSystem(ctx, operation),
                ctx
        );
    }

    @Override
    public AuthHandler createAuthHandler(ConnectionProps opts, PropertyBag inOut) throws AuthException {
        return new SharepointOAuthHandler();
    }

    static class SharepointOAuthHandler implements AuthHandler {
        private SharepointOAuthHandler() {
        }

        @Override
        public void configure(ConnectionProps ctx, Request client, PropertyBag inOut) throws AuthException {
            AzureAuthenticator auth = new AzureAuthenticator();
            PropertyBag accessToken = auth.authenticate(client);
            // The token result is tagged as OAuth 2.0, and grant_type is mirrored into granttype
            // before it is copied into inOut.
            accessToken.setValue("oauthversion", "2.0");
            accessToken.setValue("granttype", accessToken.getString("grant_type"));
            StringUtils.copyProperties(accessToken, inOut, false);
        }

        @Override
        public void authorize(ConnectionProps ctx, Request client, PropertyBag inOut, RowHandler output) throws AuthException {
            // The file system is built with nulls only to reach its call classes.
            client.run(new SharepointFileSystem(null, null).new AuthorizationCall(), inOut);
        }

        @Override
        public void requestToken(ConnectionProps ctx, Request client, PropertyBag inOut, RowHandler output) throws AuthException {
            client.run(new SharepointFileSystem(null, null).new TokenCall(), inOut);
        }

        @Override
        public void refreshToken(ConnectionProps ctx, Request client, PropertyBag inOut, RowHandler output) throws AuthException {
            // There is no separate refresh flow; a refresh requests a new token.
            requestToken(ctx, client, inOut, output);
        }
    }

}
