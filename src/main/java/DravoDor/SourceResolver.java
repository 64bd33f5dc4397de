package DravoDor;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the source type of a URI by its scheme prefix; a path with no known prefix is UNRESOLVED
 * (a plain local path).
 */
public final class SourceResolver {
    private static final List<ConnectionType> TYPES = new ArrayList<ConnectionType>();

    static {
        register(ConnectionTypes.LOCAL);
        register(ConnectionTypes.RELATIVE_PATH);
        register(ConnectionTypes.FILE_STREAM);
        register(ConnectionTypes.SHAREPOINT);
        register(ConnectionTypes.ADLS_GEN2);
        register(ConnectionTypes.ADLS_GEN2_SECURE);
        register(ConnectionTypes.AZURE_FILE);
        register(ConnectionTypes.ONELAKE);
        register(ConnectionTypes.ONEDRIVE);
        register(ConnectionTypes.AZURE_BLOB);
        register(AmazonS3Connection.INSTANCE);
        register(GoogleDriveConnection.INSTANCE);
        register(SharepointRestConnector.INSTANCE);
        register(FtpProtocol.FTP_FILE_SYSTEM);
        register(FtpsProtocol.INSTANCE);
    }

    private SourceResolver() {
    }

    /** Adds a type; a type with a longer prefix wins over one whose prefix starts it. */
    public static synchronized void register(ConnectionType type) {
        TYPES.removeIf(t -> t.getUriPrefix().equalsIgnoreCase(type.getUriPrefix()));
        int i = 0;
        while (i < TYPES.size() && TYPES.get(i).getUriPrefix().length() >= type.getUriPrefix().length()) {
            i++;
        }
        TYPES.add(i, type);
    }

    public static synchronized ConnectionType resolveType(String path, ConnectionProps props) {
        if (StringUtils.isNullOrEmpty(path)) {
            return ConnectionTypes.UNRESOLVED;
        }
        for (ConnectionType type : TYPES) {
            if (StringUtils.startsWith(path.trim(), type.getUriPrefix(), true)) {
                return type;
            }
        }
        return ConnectionTypes.UNRESOLVED;
    }

    /** Notes on the settings the type of the URI they are read for. */
    public static void applySource(ConnectionProps connection, PropertyBag settings, String uri) throws AuthException {
        if (settings != null && !StringUtils.isNullOrEmpty(uri)) {
            settings.setValue("sourcetype", resolveType(uri, connection).getName());
        }
    }
}
