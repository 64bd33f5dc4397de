package DravoDor;

import java.util.HashMap;

/**
 * The kind of source a URI names, chosen by its scheme prefix: how its URL splits into parameters,
 * how a connection's settings are prepared for it and how its files are listed.
 */
public class ConnectionType {
    private final String name;
    private final String uriPrefix;
    private final boolean fileBased;
    private final boolean listed;

    /**
     * listed: the files are listed through the type's provider (remote stores), not found on the
     * local disk. fileBased: the URI always names one file, never a folder.
     */
    public ConnectionType(String name, String uriPrefix, boolean fileBased, boolean listed) {
        this.name = name;
        this.uriPrefix = uriPrefix;
        this.fileBased = fileBased;
        this.listed = listed;
    }

    /** A store type (its files listed through its provider); the flags after the prefix are not read here. */
    public ConnectionType(String name, String uriPrefix, boolean fileBased, boolean flag2, boolean flag3, boolean flag4) {
        this(name, uriPrefix, fileBased, true);
    }

    public String getName() {
        return name;
    }

    public String getUriPrefix() {
        return uriPrefix;
    }

    /** The prefix that comes off a path before its folder segments are read. */
    public String getRootPrefix() {
        return uriPrefix;
    }

    public boolean isFileBased() {
        return fileBased;
    }

    public boolean isListed() {
        return listed;
    }

    public HashMap<String, String> parseUrl(String url) throws AuthException {
        return loadSettings(url);
    }

    /** The parameters of the URL; by default only the path after the prefix. */
    public HashMap<String, String> loadSettings(String url) throws AuthException {
        HashMap<String, String> params = new HashMap<String, String>();
        String path = url == null ? "" : url;
        if (!StringUtils.isEmpty(uriPrefix) && StringUtils.startsWith(path, uriPrefix, true)) {
            path = path.substring(uriPrefix.length());
        }
        params.put("cdata_internal_absolute_path", path);
        return params;
    }

    /** Prepares the settings of a source of this type; the base type needs nothing. */
    public void configure(ConnectionProps connection, Request request, PropertyBag settings) throws AuthException {
    }

    /** The provider that lists the files of the source. */
    public EntryProvider open(ConnectionContext context, ConnectorFactory factory) throws AuthException {
        StorageProvider provider = createProvider(context, factory.createOperations());
        if (provider == null) {
            throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "Listing the files of '{0}' is not supported.", context.getUrl());
        }
        if (provider instanceof ManagedProvider) {
            return provider;
        }
        return new ManagedProvider(new ArchiveProvider(DataSourcePaths.isRecursive(context) ? new SubfolderProvider(provider) : provider, context), context);
    }

    /** The listing provider of the type; null when the type lists nothing. */
    protected StorageProvider createProvider(ConnectionContext context, CommandOperations operations) throws AuthException {
        return null;
    }

    /** The sign-in steps of the type; null when it has none of its own. */
    public AuthHandler createAuth(ConnectionProps config, PropertyBag settings) throws AuthException {
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
