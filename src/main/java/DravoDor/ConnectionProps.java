package DravoDor;

/**
 * The connection as the program's parts see it: its connection properties and its log.
 */
public interface ConnectionProps {
    /** The connection property of the name, ignoring case, or null. */
    String getProperty(String name);

    Logger getLogger();

    /** The connection property of the name, as getProperty. */
    default String get(String name) {
        return getProperty(name);
    }

    default boolean getBoolean(String name, boolean defaultValue) {
        return StringUtils.toBoolean(getProperty(name), defaultValue);
    }

    default int getInt(String name, int defaultValue) {
        return StringUtils.toInt(getProperty(name), defaultValue);
    }

    /** The tables of the connection's metadata; none when it has no metadata. */
    default TableInfo[] getTableMetadata(String catalog, String schema, String table) throws Exception {
        return new TableInfo[0];
    }

    /** The procedures of the connection's metadata; none when it has no metadata. */
    default ProcedureInfo[] getProcedureMetadata(String catalog, String schema, String procedure) throws Exception {
        return new ProcedureInfo[0];
    }

    default String getDefaultCatalog() {
        return StringUtils.defaultIfEmpty(getProperty("Catalog"), "API");
    }

    default String getDefaultSchema() {
        return StringUtils.defaultIfEmpty(getProperty("Schema"), "API");
    }

    /** The connection property of the name, as getProperty. */
    default String getString(String name) {
        return getProperty(name);
    }
}
