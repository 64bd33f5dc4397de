package DravoDor;

import java.util.List;

/**
 * The connection a request runs on: its properties, its engine, its scripts and its state.
 */
public interface RequestContext extends ConnectionProps {
    /** The local SQL engine of the connection. */
    StatementEngine getEngine(boolean create) throws Exception;

    /** Sets a connection property; a value already set is replaced. */
    void setProperty(String name, Object value);

    List<String> getPropertyNames();

    /** The connection's identity as text. */
    String getHashCode();

    /** The connection object as text. */
    String getConnectionObject();

    /** The file the connection was read from, or null. */
    String getFilePath();

    StateStore getStateStore();

    /** The connection property as a number, or the default when it is not one. */
    default int getInt(String name, int defaultValue) {
        return StringUtils.toInt(getProperty(name), defaultValue);
    }

    /** The temporary tables of the connection. */
    TableSession getSession();

    /** The folder of the scripts. */
    String getRoot();

    /** The script types searched: 1 files, 2 built-in, 3 both. */
    int getScope();

    /** The script of the name (with .rsd, else .rsb, unless an extension is given), or null. */
    ResourceConfig findConfig(String root, int scope, String name, boolean anyType);

    /** Sets a connection property, as setProperty. */
    default void set(String name, String value) {
        setProperty(name, value);
    }

    /** The connection property, or the default when it is empty. */
    default String getProperty(String name, String defaultValue) {
        return StringUtils.defaultIfEmpty(getProperty(name), defaultValue);
    }

    default boolean getFlag(String name, boolean defaultValue) {
        return getBoolean(name, defaultValue);
    }

    /** The log of the connection. */
    default Logger getLog() {
        return getLogger();
    }

    /** The connection's Verbosity (1 when unset). */
    default int getLogLevel() {
        return getInt("Verbosity", 1);
    }

    /** The name that leads the log lines of HTTP events on the connection. */
    default String getLogSource() {
        return "HTTP";
    }

    default NameResolver getNameResolver() {
        return new NameResolver(this);
    }

    /** The connection metadata is read through: this one. */
    default RequestContext getMetadataConn() {
        return this;
    }

    default void log(int level, LogCategory category, String message) {
        if (getLogger() != null) {
            getLogger().log(level, category, message);
        }
    }

    /** The logger HTTP requests of the connection write to. */
    default Logger getHttpLogger() {
        return getLogger();
    }

    default Logger getListener() {
        return getLogger();
    }

    /** The tables of the connection as rows: name and the values of their script headers (other:uri, ...). */
    TableRow[] query(String catalog, String schema, String table) throws Exception;

    /** The input URLs of the connection: its URI split at URISeparator (default ","). */
    default java.util.ArrayList<String> getInputUrls() {
        String uri = getProperty("URI");
        String sep = StringUtils.defaultIfEmpty(getProperty("URISeparator"), ",");
        java.util.ArrayList<String> urls = new java.util.ArrayList<String>();
        if (!StringUtils.isEmpty(uri)) {
            urls.addAll(java.util.Arrays.asList(StringUtils.splitOn(uri, true, sep, true)));
        }
        return urls;
    }

    /** A URL as given when it has a scheme or is absolute, else the path below Location. */
    default String resolve(String url) {
        if (url == null || url.contains("://") || new java.io.File(url).isAbsolute() || StringUtils.isEmpty(getProperty("Location"))) {
            return url;
        }
        return new java.io.File(getProperty("Location"), url).getPath();
    }

    /** Sets a connection property to a text. */
    default void setValue(String name, String value) {
        setProperty(name, value);
    }
}
