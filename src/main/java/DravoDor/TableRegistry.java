package DravoDor;

/**
 * The tables an engine can read without their being defined first: its connection's in-memory
 * tables, the INFORMATION_SCHEMA tables, staged batch tables, and the tables the connection's
 * metadata lists.
 */
public final class TableRegistry {
    private TableRegistry() {
    }

    public static boolean contains(StatementEngine engine, DataSource table) {
        DriverConnection connection = engine.getConnection();
        if (table == null || new MemoryTables(connection).contains(table) || TableNames.isBulkName(table.getTableName())
                || "INFORMATION_SCHEMA".equalsIgnoreCase(table.getSchema())) {
            return true;
        }
        try {
            return !connection.findTables(table.getCatalog(), table.getSchema(), table.getTableName()).isEmpty();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw ErrorFactory.wrap(e);
        }
    }
}
