/*
 * Seven methods must be implemented: the catalog, schema, table, column, procedure and
 * procedure-column lookups, and execute; every other method has a default. The defaults report
 * ready and auto-commit, do nothing for the transaction, batch and lifecycle hooks, and answer the
 * other lookups with either null or an empty array, so callers must handle both.
 */
package DravoDor;

/**
 * Where the connection's metadata and statements come from: transactions, catalogs, schemas,
 * tables, columns, keys, indexes, procedures and functions with their parameters, and the running
 * of statements. A provider answers what it knows and hands the rest to its delegate; what no
 * provider knows gives nothing.
 */
public interface MetadataProvider {
    default boolean isReady() throws Exception {
        return true;
    }

    /**
     * Reads true by default, and the default setAutoCommit ignores its argument, so a provider
     * that overrides neither reports auto-commit whatever a caller sets.
     */
    default boolean getAutoCommit() throws Exception {
        return true;
    }

    default void setAutoCommit(boolean autoCommit) throws Exception {
    }

    /**
     * The transaction calls do nothing unless overridden, so a commit or rollback on a plain
     * provider has no effect.
     */
    default void beginTransaction() throws Exception {
    }

    default void commit() throws Exception {
    }

    default void rollback() throws Exception {
    }

    default void setIsolationLevel(int level) throws Exception {
    }

    default void close() throws Exception {
    }

    default void reset() throws Exception {
    }

    CatalogInfo[] getCatalogs() throws Exception;

    SchemaInfo[] getSchemas(String catalog) throws Exception;

    TableInfo[] getTables(String catalog, String schema, String table, String[] types) throws Exception;

    Column[] getColumns(String catalog, String schema, String table, String column) throws Exception;

    /**
     * Gives null, not an empty array, when not overridden, as getBestRowIdentifier,
     * getPseudoColumns and getIndexes also do; callers must treat null as nothing known.
     */
    default PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
        return null;
    }

    default RowIdentifierInfo[] getBestRowIdentifier(String catalog, String schema, String table, int scope) throws Exception {
        return null;
    }

    /**
     * An empty array here, unlike the null defaults around it.
     */
    default TablePrivilegeInfo[] getTablePrivileges(String catalog, String schema, String table) throws Exception {
        return new TablePrivilegeInfo[0];
    }

    default PseudoColumn[] getPseudoColumns(String catalog, String schema, String table) throws Exception {
        return null;
    }

    default IndexInfoRow[] getIndexes(String catalog, String schema, String table) throws Exception {
        return null;
    }

    ProcedureInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception;

    ProcedureColumn[] getProcedureColumns(String catalog, String schema, String procedure) throws Exception;

    /**
     * Functions and their columns default to empty arrays, so a provider that overrides only the
     * procedure lookups lists no functions.
     */
    default ProcedureInfo[] getFunctions(String catalog, String schema, String function) throws Exception {
        return new ProcedureInfo[0];
    }

    default ProcedureColumn[] getFunctionColumns(String catalog, String schema, String function) throws Exception {
        return new ProcedureColumn[0];
    }

    /** Runs the prepared statement. */
    EngineResult execute(BaseContext context, ColumnList parameters, int mode) throws Exception;

    /**
     * The batch calls do nothing unless overridden, so a plain provider gives a batch no separate
     * handling.
     */
    default void beginBatch() throws Exception {
    }

    default void endBatch() throws Exception {
    }

    default void cancelBatch() throws Exception {
    }

    default void clearCache() throws Exception {
    }

    default void onStatement(DataSource source) throws Exception {
    }

    default void testConnection() throws Exception {
    }

    default void onConnect() throws Exception {
    }

    default void onDisconnect() throws Exception {
    }
}
