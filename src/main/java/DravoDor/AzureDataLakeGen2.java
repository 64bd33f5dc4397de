/*
 * Turns abfs and abfss URIs into Azure Data Lake Gen2 settings (filesystem, account and absolute
 * path) and prepares a property bag for OAuth calls by filling the generation, filesystem, OAuth
 * version and grant type. One shared INSTANCE holds the logic. The nested Handler sends configure
 * back to that instance and runs the authorize and refresh actions through the request, and retry
 * runs a refresh. loadSettings throws when no filesystem can be read from the URI.
 */
package DravoDor;

import java.util.HashMap;

class AzureDataLakeGen2 extends ConnectionType {
    public static final AzureDataLakeGen2 INSTANCE = new AzureDataLakeGen2();

    private AzureDataLakeGen2() {
        super("azure data lake storage gen2", "abfs://", false, false, false, false);
    }

    @Override
    public HashMap<String, String> loadSettings(String uri) throws AuthException {
        String fileSystem = "", account = "", path = "";

        Regex fullUri = new Regex("abfs[s]{0,1}:\\/\\/([a-z0-9-]+)@([a-z0-9]+)\\.dfs\\.core\\.windows\\.net(\\/.*){0,1}");
        // The short form carries only a filesystem and an optional path, so the account stays
        // empty.
        Regex shortUri = new Regex("abfs[s]{0,1}:\\/\\/([a-z0-9-]+)(\\/.*){0,1}");

        // The full pattern is tried first, so an account is only taken when the host part is
        // present.
        if (fullUri.matches(uri)) {
            RegexMatch rm = fullUri.match(uri);
            fileSystem = rm.group(1);
            account = rm.group(2);
            // A URI with no path after the host refers to the root, "/".
            path = StringUtils.defaultIfEmpty(rm.group(3), "/");
        } else if (shortUri.matches(uri)) {
            RegexMatch rm = shortUri.match(uri);
            fileSystem = rm.group(1);
            path = StringUtils.defaultIfEmpty(rm.group(2), "/");
        }

        // This is also reached when neither pattern matches, because fileSystem keeps its empty
        // start value.
        if (StringUtils.isEmpty(fileSystem)) {
            throw ErrorFactory.create("Please specify the filesystem for the URI (e.g. abfss://myfilesystem/myuri)");
        }

        HashMap<String, String> ht = new HashMap<String, String>();
        ht.put("cdata_internal_absolute_path", DataSourcePaths.toAbsolutePath(path));
        ht.put("ADLGen2FileSystem", fileSystem);
        ht.put("ADLGen2Account", account);

        return ht;
    }

    @Override
    public void configure(ConnectionProps cp, Request req, PropertyBag bag) throws AuthException {
        DataSourcePaths.copyAzureSettings(bag, cp);

        // A value already in the bag wins. Otherwise the connection property
        // AzureDataLakeStoreGeneration is preferred over the plain "generation" property.
        if (StringUtils.isEmpty(bag.getString("generation"))) {
            if (!StringUtils.isEmpty(cp.getProperty("AzureDataLakeStoreGeneration"))) {
                bag.setValue("generation", cp.getProperty("AzureDataLakeStoreGeneration"));
            } else if (!StringUtils.isEmpty(cp.getProperty("generation"))) {
                bag.setValue("generation", cp.getProperty("generation"));
            }
        }

        // Same precedence as for the generation: bag first, then AzureFileSystem, then
        // "filesystem".
        if (StringUtils.isEmpty(bag.getString("filesystem"))) {
            if (!StringUtils.isEmpty(cp.getProperty("AzureFileSystem"))) {
                bag.setValue("filesystem", cp.getProperty("AzureFileSystem"));
            } else if (!StringUtils.isEmpty(cp.getProperty("filesystem"))) {
                bag.setValue("filesystem", cp.getProperty("filesystem"));
            }
        }

        // The OAuth version is always forced to 2.0. The grant type comes from grant_type, or from
        // oauthgranttype when grant_type is empty.
        bag.setValue("OAuthVersion", "2.0");
        bag.setValue("GrantType", StringUtils.defaultIfEmpty(bag.getString("grant_type"), bag.getString("oauthgranttype")));
    }

    @Override
    protected StorageProvider createProvider(ConnectionContext context, CommandOperations props) throws AuthException {
        return new DefaultStorageService(new ServiceSession(context, props), context);
    }

    @Override
    public AuthHandler createAuth(ConnectionProps cp, PropertyBag bag) throws AuthException {
        // Handler has no state of its own, so a fresh one per call behaves the same as a shared
        // one.
        return new Handler();
    }

    static class Handler implements AuthHandler {
        private Handler() {}

        @Override
        public void configure(ConnectionProps cp, Request req, PropertyBag bag) throws AuthException {
            // Goes through the shared instance so that bag preparation matches a direct configure
            // call.
            INSTANCE.configure(cp, req, bag);
        }

        @Override
        public void authorize(ConnectionProps cp, Request req, PropertyBag bag, RowHandler op) throws AuthException {
            // The single bag returned by the authorize action is wrapped in a one-element list for
            // the row handler.
            op.onRows(new java.util.ArrayList<PropertyBag>(java.util.Arrays.asList(req.executeOperation(new AuthorizeAction(), bag))));
        }

        @Override
        public void refresh(ConnectionProps cp, Request req, PropertyBag bag, RowHandler op) throws AuthException {
            op.onRows(new java.util.ArrayList<PropertyBag>(java.util.Arrays.asList(req.executeOperation(new RefreshAction(), bag))));
        }

        @Override
        public void retry(ConnectionProps cp, Request req, PropertyBag bag, RowHandler op) throws AuthException {
            // A retry is handled exactly like a token refresh.
            refresh(cp, req, bag, op);
        }
    }
}
