package DravoDor;

/**
 * The source types the code names besides the stores with classes of their own.
 */
public final class ConnectionTypes {
    private ConnectionTypes() {
    }

    /** A plain path without a scheme, found on the local disk. */
    public static final ConnectionType UNRESOLVED = new ConnectionType("unresolved", "", false, false);
    /** A file:// URL. */
    public static final ConnectionType LOCAL = new ConnectionType("local", "file://", false, false);
    /** A path relative to the connection's base URL. */
    public static final ConnectionType RELATIVE_PATH = new ConnectionType("relative", "relative://", false, false);
    /** An input stream of the connection (the first readable of its input URLs). */
    public static final ConnectionType FILE_STREAM = new ConnectionType("stream", "stream://", true, false);
    public static final ConnectionType SHAREPOINT = new ConnectionType("sharepoint", "sp://", false, true);
    public static final ConnectionType ADLS_GEN2 = AzureDataLakeGen2.INSTANCE;
    /** abfss://: the same store as abfs://, over TLS. */
    public static final ConnectionType ADLS_GEN2_SECURE = new ConnectionType("azure data lake storage gen2 secure", "abfss://", false, true) {
        @Override
        public java.util.HashMap<String, String> loadSettings(String url) throws AuthException {
            return AzureDataLakeGen2.INSTANCE.loadSettings(url);
        }

        @Override
        public void configure(ConnectionProps connection, Request request, PropertyBag settings) throws AuthException {
            AzureDataLakeGen2.INSTANCE.configure(connection, request, settings);
        }

        @Override
        protected StorageProvider createProvider(ConnectionContext context, CommandOperations operations) throws AuthException {
            return AzureDataLakeGen2.INSTANCE.createProvider(context, operations);
        }
    };
    public static final ConnectionType ONELAKE = new ConnectionType("onelake", "onelake://", false, true);
    public static final ConnectionType AZURE_FILE = new ConnectionType("azure file", "azurefile://", false, true);
    public static final ConnectionType AZURE_BLOB = new ConnectionType("azure blob", "azureblob://", false, true) {
        @Override
        public void configure(ConnectionProps connection, Request request, PropertyBag settings) throws AuthException {
            DataSourcePaths.copyAzureSettings(settings, connection);
        }

        @Override
        protected StorageProvider createProvider(ConnectionContext context, CommandOperations operations) {
            return new BlobStorageProvider(context, operations);
        }
    };

    /** onedrive://path (the signed-in user's drive) and onedrive://SharedWithMe/... (items shared with the user). */
    public static final ConnectionType ONEDRIVE = new ConnectionType("onedrive", "onedrive://", false, true) {
        @Override
        protected StorageProvider createProvider(ConnectionContext context, CommandOperations operations) {
            return new OneDriveProvider(context, operations);
        }

        @Override
        public AuthHandler createAuth(ConnectionProps config, PropertyBag settings) {
            return new OneDriveAuth();
        }
    };
}
