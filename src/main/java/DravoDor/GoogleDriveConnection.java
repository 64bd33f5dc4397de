/*
 * Connection type for Google Drive. Settings are parsed by StorageUtils, configure copies OAuth
 * settings, and the provider is a GoogleDriveProvider. createAuth always returns a new
 * GoogleDriveAuth, whose configure runs the connection's configure, normalizes the OAuth
 * parameters, then fills authmode, scope and access_type wherever they are empty. authorize and
 * refresh run the Google flows and pass the result to the dialog as rows; retry repeats refresh.
 */
package DravoDor;

import java.util.HashMap;

class GoogleDriveConnection extends ConnectionType {
    public static final GoogleDriveConnection INSTANCE = new GoogleDriveConnection();

    private GoogleDriveConnection() {
        super("google drive", "gdrive://", false, false, false, false);
    }

    @Override
    public HashMap<String, String> loadSettings(String connectionString) throws AdoException {
        return StorageUtils.parseSettings(this, connectionString);
    }

    @Override
    public void configure(ConnectionProps connection, Request request, PropertyBag config) throws AdoException {
        DataSourcePaths.copyOAuthSettings(config, connection);
    }

    @Override
    protected StorageProvider createProvider(ConnectionContext context, CommandOperations operations) throws AdoException {
        return new GoogleDriveProvider(context, operations);
    }

    @Override
    public AuthHandler createAuth(ConnectionProps config, PropertyBag connectionProperties) throws AdoException {
        return new GoogleDriveAuth();
    }

    static class GoogleDriveAuth implements AuthHandler {
        /**
         * The private constructor means only code in GoogleDriveConnection, such as createAuth,
         * builds this handler.
         */
        private GoogleDriveAuth() {
        }

        @Override
        public void configure(ConnectionProps config, Request request, PropertyBag connectionProperties) throws AdoException {
            // Copying and normalizing come first, so the defaults below apply only to values still
            // empty after both.
            GoogleDriveConnection.INSTANCE.configure(config, request, connectionProperties);
            OAuthParams.normalizeAuthParams(connectionProperties);
            // Existing values are kept. Example: a caller-set authmode stays as it is, and an
            // empty one becomes "WEB".
            if (StringUtils.isEmpty(connectionProperties.getString("authmode"))) {
                connectionProperties.setValue("authmode", "WEB");
            }

            if (StringUtils.isEmpty(connectionProperties.getString("scope"))) {
                connectionProperties.setValue("scope", "https://www.googleapis.com/auth/drive");
            }

            if (StringUtils.isEmpty(connectionProperties.getString("access_type"))) {
                connectionProperties.setValue("access_type", "OFFLINE");
            }

        }

        @Override
        public void authorize(ConnectionProps config, Request request, PropertyBag connectionProperties, RowHandler dialog) throws AdoException {
            dialog.onRows(new java.util.ArrayList<PropertyBag>(java.util.Arrays.asList(request.executeOperation(new GoogleAuthorizeFlow(), connectionProperties))));
        }

        @Override
        public void refresh(ConnectionProps config, Request request, PropertyBag connectionProperties, RowHandler dialog) throws AdoException {
            dialog.onRows(new java.util.ArrayList<PropertyBag>(java.util.Arrays.asList(request.executeOperation(new GoogleRefreshFlow(), connectionProperties))));
        }

        @Override
        public void retry(ConnectionProps config, Request request, PropertyBag connectionProperties, RowHandler dialog) throws AdoException {
            // A retry is handled exactly as a refresh.
            this.refresh(config, request, connectionProperties, dialog);
        }
    }
}
