package DravoDor;

import java.sql.ResultSetMetaData;
import java.util.Hashtable;
import java.util.List;

/**
 * The connection as the metadata providers and the engine see it: its properties and options, its
 * defaults, its scripts' location, its lists of catalogs, schemas and tables, and its log. Members
 * a connection has no use for answer that they are not supported.
 */
public interface ConnectionImpl extends ConnectionProps {
    List<String> getPropertyNames();

    void setProperty(String propertyName, String value) throws Exception;

    boolean getBooleanProperty(String propertyName, boolean defaultValue);

    int getIntProperty(String propertyName, int defaultValue);

    /** The catalogs of the connection's metadata; none by default. */
    default CatalogInfo[] getCatalogs() throws Exception {
        return new CatalogInfo[0];
    }

    /** The schemas of a catalog of the connection's metadata; none by default. */
    default SchemaInfo[] getSchemas(String catalog) throws Exception {
        return new SchemaInfo[0];
    }

    default MetadataCache getMetadataCache() {
        return new MetadataCache(getBooleanProperty("CacheMetadata", false));
    }

    /** A provider of table metadata other than the scripts; none by default. */
    default TableInfoProvider getTableInfoProvider() {
        return null;
    }

    default boolean isVariableCheckDisabled() {
        return getBooleanProperty("AllowUserVariables", false);
    }

    /** The session's @variables by name; none by default. */
    default java.util.Map<String, Object> getVariables() {
        return new java.util.HashMap<String, Object>();
    }

    /** The connection's configuration: its properties. */
    default PropertyBag getConfig() {
        PropertyBag config = ParameterFactory.create();
        for (String name : getPropertyNames()) {
            config.setValue(name, getProperty(name));
        }
        return config;
    }

    default TypeConverter getTypeConverter() {
        return new TypeConverter();
    }

    default String getVersion() {
        return null;
    }

    default String getVendor() {
        return null;
    }

    default String getQueryIdHeader() {
        return null;
    }

    /** The option read as the connection property of its name. */
    default boolean getOption(ConnectionOption option, boolean defaultValue) {
        return getBooleanProperty(option.name(), defaultValue);
    }

    default boolean isEnabled(ConnectionOption option) {
        return getOption(option, false);
    }

    /** The option's comma-separated values. */
    default String[] getOptionList(ConnectionOption option) {
        String value = getProperty(option.name());
        return StringUtils.isEmpty(value) ? new String[0] : value.split("\\s*,\\s*");
    }

    default Object getCapabilityValue(ConnectionOption option) {
        return getOptionList(option);
    }

    default Object getOptionValue(ConnectionOption option) {
        return getProperty(option.name());
    }

    default String getLocation() {
        return getProperty("Location");
    }

    default String getDefaultCatalog() {
        return StringUtils.defaultIfEmpty(getProperty("Catalog"), "API");
    }

    default String getDefaultSchema() {
        return StringUtils.defaultIfEmpty(getProperty("Schema"), "API");
    }

    default boolean usesUpperCaseNames() {
        return getBooleanProperty("UpperCaseIdentifiers", false);
    }

    default void log(int level, LogCategory category, String message) {
        getLogger().log(level, category, message);
    }

    default Session getSession() {
        throw new UnsupportedOperationException("getSession");
    }

    default ConnectionState getConnectionState() {
        throw new UnsupportedOperationException("getConnectionState");
    }

    default TypeMap getTypeMap() {
        throw new UnsupportedOperationException("getTypeMap");
    }

    default Channel openChannel(boolean isLocalChannel) throws Exception {
        throw new UnsupportedOperationException("openChannel");
    }

    default MetaRecord[] getPrimaryKeys(String tableName, String cSchemaName, String cSchemaPattern) throws Exception {
        throw new UnsupportedOperationException("getPrimaryKeys");
    }

    default MetaRecord[] getColumns(String tableName, String cSchemaName, String cSchemaPattern) throws Exception {
        throw new UnsupportedOperationException("getColumns");
    }

    default Column[] getProcedures(String tableName, String cSchemaName, String cSchemaPattern) throws Exception {
        throw new UnsupportedOperationException("getProcedures");
    }

    default Object getObject(Key key) {
        throw new UnsupportedOperationException("getObject");
    }

    default void setConnectionListener(ConnectionListener listener) {
    }

    default Statement getStatementByName(Input statementName) {
        return null;
    }

    default MetaData getMetaData() throws Exception {
        throw new UnsupportedOperationException("getMetaData");
    }

    default ServerInfo getServerInfo() {
        throw new UnsupportedOperationException("getServerInfo");
    }

    default Row getXaResource() {
        throw new UnsupportedOperationException("getXaResource");
    }

    default ResultSetMetaData getResultSetMetaData() {
        throw new UnsupportedOperationException("getResultSetMetaData");
    }

    default Object unwrap(Class iface) {
        throw new UnsupportedOperationException("unwrap");
    }

    default void logMessage(int level, FluentBuilder logger, String message, Object... params) {
        throw new UnsupportedOperationException("logMessage");
    }

    default Hashtable<String, ColumnCollection> getColumnInfo(Input tableName) throws Exception {
        throw new UnsupportedOperationException("getColumnInfo");
    }

    default SchemaInfo getSchema() {
        throw new UnsupportedOperationException("getSchema");
    }

    default int getTransactionIsolation() {
        return java.sql.Connection.TRANSACTION_NONE;
    }

    default RequestContext getHoldability() {
        throw new UnsupportedOperationException("getHoldability");
    }

    default void close() throws AuthException {
    }

    default NetworkSession getNetworkSession() {
        throw new UnsupportedOperationException("getNetworkSession");
    }

    default FormatOptions getDateTimeFormatOptions() {
        return FormatOptions.factory.create();
    }

    default FormatOptions getSourceDateFormatOptions() {
        return FormatOptions.factory.create();
    }

    default FormatOptions getDefaultFormatOptions() {
        return FormatOptions.factory.create();
    }

    default Object getValue(Key key) {
        throw new UnsupportedOperationException("getValue");
    }

    default String getStringValue(Key key, String deflt) {
        return deflt;
    }

    default String[] getStringArrayValue(Key key, String[] deflt) {
        return deflt;
    }

    default boolean getBooleanValue(Key key, boolean deflt) {
        return deflt;
    }

    default int getIntValue(Key key, int deflt) {
        return deflt;
    }

    default String getAuthenticationScheme() {
        return getProperty("AuthScheme");
    }

    default FeatureSet getFeatureSet() {
        throw new UnsupportedOperationException("getFeatureSet");
    }

    /** Whether statements go to the data source as they are written; not by default. */
    default boolean isQueryPassthrough() {
        return false;
    }

    /** The mark the names of a statement's parameters begin with. */
    default String getParameterStyle() {
        return "@";
    }

    /** Whether metadata is answered without reaching the data source; not by default. */
    default boolean isOfflineMode() {
        return false;
    }

    /** Whether the connection runs the DDL (create, drop, alter) whatever its scripts declare; none does by default. */
    default boolean allowsDdl(String statement) {
        return false;
    }

    /** The tables of the connection's metadata named table, ignoring case. */
    default List<TableInfo> findTables(String catalog, String schema, String table) throws Exception {
        throw new UnsupportedOperationException("findTables");
    }

    /** The tables (TABLE) of the connection's metadata; hidden ones only when asked. */
    default TableList getTables(String catalog, String schema, String table, boolean hidden) throws Exception {
        throw new UnsupportedOperationException("getTables");
    }

    /** The views (VIEW) of the connection's metadata; hidden ones only when asked. */
    default TableList getViews(String catalog, String schema, String table, boolean hidden) throws Exception {
        throw new UnsupportedOperationException("getViews");
    }
}
