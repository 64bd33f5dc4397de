/*
 * Connection type for S3 buckets. loadSettings splits an s3 connection string into a bucket name
 * and a remote path. configure settles the region settings in the connection properties.
 * createProvider builds a stack of storage providers around an S3StorageProvider. createAuth picks
 * an auth handler. AmazonS3Auth sends Keycloak to the OIDC flows and every other identity provider
 * to the OAuth 2.0 flows, and passes each flow's result to the dialog as rows.
 */
package DravoDor;

import java.util.HashMap;

class AmazonS3Connection extends ConnectionType {
    /**
     * Single shared instance; the private constructor stops any other instance from being built.
     */
    public static final AmazonS3Connection INSTANCE = new AmazonS3Connection();

    private AmazonS3Connection() {
        super("amazon s3", "s3://", false, false, true, false);
    }

    @Override
    public HashMap<String, String> loadSettings(String connectionString) throws AdoException {
        return parseBucketUri(connectionString, getUriPrefix());
    }

    @Override
    public void configure(ConnectionProps config, Request request, PropertyBag connectionProperties)
            throws AdoException {
        // Copies the config's AmazonS3Region into "Region" only when the connection properties
        // have no AmazonS3Region of their own. The check reads one key and the write targets a
        // different key.
        if (StringUtils.isEmpty(connectionProperties.getString("AmazonS3Region")) &&
                 !StringUtils.isEmpty(config.getProperty("AmazonS3Region"))) {
            connectionProperties.setValue("Region", config.getProperty("AmazonS3Region"));
        }
        
        // The cast means configure needs an AwsConnectionProps; any other ConnectionProps throws
        // ClassCastException here.
        DataSourcePaths.copyRegionSettings(connectionProperties, (AwsConnectionProps) config, null);

        // Format region name to supported format if AWSResolvedRegion or Region specified
        if (!StringUtils.isEmpty(connectionProperties.getString("AWSResolvedRegion"))) {
            // AWSResolvedRegion takes priority and is copied into Region as it is. Only a plain
            // Region value goes through AwsRegions.normalize.
            connectionProperties.setValue("Region", connectionProperties.getString("AWSResolvedRegion"));
        } else if (!StringUtils.isEmpty(connectionProperties.getString("Region"))) {
            connectionProperties.setValue("Region", AwsRegions.normalize(connectionProperties.getString("Region")));
        }

        // Validate StorageBaseURL property
        DataSourcePaths.validateStorageBaseUrl(connectionProperties, "https://example.com, " +
                "https://s3.dualstack.us-east-1.amazonaws.com");
    }

    @Override
    protected StorageProvider createProvider(ConnectionContext context,
            CommandOperations commandOperations)
            throws AdoException {
        // Delegates to the static helper, so the same provider stack can be built without an
        // instance.
        return createS3Provider(context, commandOperations);
    }

    @Override
    public AuthHandler createAuth(ConnectionProps config, PropertyBag connectionProperties) throws AdoException {
        IdentityProvider identityProvider = IdentityProviderDetector.detect(config);
        // With SSOProperties set, the SSO properties are first applied to the connection
        // properties. Only Azure AD and Keycloak then get AmazonS3Auth; any other detected
        // provider falls through to SsoAuthentication.Handler. Without SSOProperties, AmazonS3Auth
        // is returned for whatever provider was detected.
        if (!StringUtils.isEmpty(config.getProperty("SSOProperties"))) {
            IdentityProviderDetector.applySsoProperties(config, connectionProperties);
            if (identityProvider == IdentityProvider.AZURE_AD || identityProvider == IdentityProvider.KEYCLOAK) {
                return new AmazonS3Auth(identityProvider);
            }
        } else {
            return new AmazonS3Auth(identityProvider);
        }
        return new SsoAuthentication.Handler();
    }

    /**
     * Auth handler whose configure does nothing. authorize, refresh and retry each branch on
     * authType: KEYCLOAK goes to the OIDC flows and every other value to the OAuth flows.
     */
    static class AmazonS3Auth implements AuthHandler {
        private final IdentityProvider authType;

        public AmazonS3Auth(IdentityProvider identityProvider) {
            authType = identityProvider;
        }

        @Override
        public void configure(ConnectionProps config, Request request, PropertyBag connectionProperties)
                throws AdoException {
        }

        @Override
        public void authorize(ConnectionProps config, Request request, PropertyBag connectionProperties, RowHandler dialog)
                throws AdoException {
            if (authType == IdentityProvider.KEYCLOAK) {
                authorizeKeycloak(config, request, connectionProperties, dialog);
            } else { // Azure is handled by OAuth
                authorizeOAuth(config, request, connectionProperties, dialog);
            }
        }

        private void authorizeKeycloak(ConnectionProps config, Request request, PropertyBag connectionProperties,
                RowHandler dialog) throws AdoException {
            // The flag is set before the flow runs, so the flow reads it from the same property
            // bag.
            connectionProperties.setValue("UseOidcFlow", "true");
            // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList before
            // going to dialog.onRows.
            dialog.onRows(new java.util.ArrayList<PropertyBag>(java.util.Arrays.asList(request.executeOperation(new OidcAuthorizeFlow(), connectionProperties))));

        }

        private void authorizeOAuth(ConnectionProps config, Request request, PropertyBag connectionProperties,
                RowHandler dialog) throws AdoException {
            connectionProperties.setValue("OAuthVersion", "2.0");
            dialog.onRows(new java.util.ArrayList<PropertyBag>(java.util.Arrays.asList(request.executeOperation(new OAuthAuthorizeFlow(), connectionProperties))));
        }

        @Override
        public void refresh(ConnectionProps config, Request request, PropertyBag connectionProperties, RowHandler dialog)
                throws AdoException {
            if (authType == IdentityProvider.KEYCLOAK) {
                refreshKeycloak(config, request, connectionProperties, dialog);
            } else { // Azure is handled by OAuth
                refreshOAuth(config, request, connectionProperties, dialog);
            }
        }

        private void refreshKeycloak(ConnectionProps config, Request request, PropertyBag connectionProperties,
                RowHandler dialog) throws AdoException {
            connectionProperties.setValue("UseOidcFlow", "true");
            dialog.onRows(new java.util.ArrayList<PropertyBag>(java.util.Arrays.asList(request.executeOperation(new OidcRefreshFlow(), connectionProperties))));
        }

        private void refreshOAuth(ConnectionProps config, Request request, PropertyBag connectionProperties,
                RowHandler dialog) throws AdoException {
            connectionProperties.setValue("OAuthVersion", "2.0");
            // GrantType keeps its own value if it is non-empty; otherwise it takes the value
            // stored under "grant_type".
            connectionProperties.setValue("GrantType",
                    StringUtils.firstNonEmpty(connectionProperties.getString("GrantType"),
                            connectionProperties.getString("grant_type")));
            dialog.onRows(new java.util.ArrayList<PropertyBag>(java.util.Arrays.asList(request.executeOperation(new OAuthRefreshFlow(true), connectionProperties))));

        }

        @Override
        public void retry(ConnectionProps config, Request request, PropertyBag connectionProperties, RowHandler dialog)
                throws AdoException {
            if (authType == IdentityProvider.KEYCLOAK) {
                retryKeycloak(config, request, connectionProperties, dialog);
            } else { // Azure is handled by OAuth
                // Outside Keycloak, a retry is just another OAuth refresh.
                refresh(config, request, connectionProperties, dialog);
            }
        }

        private void retryKeycloak(ConnectionProps config, Request request, PropertyBag connectionProperties,
                RowHandler dialog) throws AdoException {
            connectionProperties.setValue("UseOidcFlow", "true");
            dialog.onRows(new java.util.ArrayList<PropertyBag>(java.util.Arrays.asList(request.executeOperation(new OidcRetryFlow(), connectionProperties))));
        }
    }

    protected static ManagedProvider createS3Provider(ConnectionContext context,
            CommandOperations commandOperations)
            throws AdoException {

        // The recursive setting decides whether a SubfolderProvider wraps the listing provider.
        boolean shouldScanSubfolders = DataSourcePaths.isRecursive(context);

        S3StorageProvider listingProvider = new S3StorageProvider(context, commandOperations);

        // The S3StorageProvider is innermost, then the optional SubfolderProvider, then
        // ArchiveProvider. ManagedProvider is the outermost layer.
        return new ManagedProvider(new ArchiveProvider(shouldScanSubfolders ? new SubfolderProvider(listingProvider) :
                listingProvider, context), context);
    }

    protected static HashMap<String, String> parseBucketUri(String connectionString, String schemePrefix)
            throws AdoException {

        String baseStorageUrl = DataSourcePaths.getBaseUrl(connectionString);

        // Grab out bucket name and remaining path if any
        String bucketName = baseStorageUrl.substring(schemePrefix.length());
        // Emptiness is checked before the trailing slash is trimmed. Only one trailing slash is
        // removed.
        if (StringUtils.isEmpty(bucketName))
            throw ErrorFactory.create("The bucket name is required for connecting to storage.");
        if (bucketName.endsWith("/"))
            bucketName = bucketName.substring(0, bucketName.length() - 1);      
       
        String remotePath = "";
        if (baseStorageUrl.length() <= connectionString.length()) {
            remotePath = connectionString.substring(baseStorageUrl.length());
        }

        HashMap<String, String> settings = new HashMap<>();
        settings.put("BucketName", bucketName);
        // The same remote path is stored under two keys.
        settings.put("remotepath", remotePath);
        settings.put("cdata_internal_absolute_path", remotePath);

        return settings;
    }
}
