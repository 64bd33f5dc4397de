package DravoDor;

/**
 * The tables, views and columns SHOW lists, from the connection's metadata provider, and the
 * queries it runs on the connection's engine.
 */
public class TableProvider {
    private final DriverConnection connection;

    public TableProvider(DriverConnection connection) {
        this.connection = connection;
    }

    public Column[] getColumns(String catalog, String schema, String table) throws Exception {
        return this.connection.getProvider().getColumns(catalog, schema, table, null);
    }

    public TableInfo[] getTables(String catalog, String schema, String table) throws Exception {
        return this.connection.getTables(catalog, schema, table, false).toArray();
    }

    public TableInfo[] getViews(String catalog, String schema, String table) throws Exception {
        return this.connection.getViews(catalog, schema, table, false).toArray();
    }

    /** Runs the query on the connection's engine. */
    public EngineResult query(NodeWrapper query, NodeFactory factory, int flags) throws Exception {
        StatementEngine engine = this.connection.getEngine(false);
        return engine.execute(engine.prepare(new ParseOptions(query, 1)), null, flags);
    }
}
