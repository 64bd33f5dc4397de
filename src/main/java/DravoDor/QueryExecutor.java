package DravoDor;

import java.util.Vector;

/**
 * Runs SQL text on a connection's engine; a statement that changes data gives a row for each row it
 * changed, so its row count is that number.
 */
public class QueryExecutor {
    private DriverConnection connection;
    private NodeWrapper query;
    private int mode;

    public QueryExecutor prepare(DriverConnection connection, int mode, String sql) {
        this.connection = connection;
        this.mode = mode;
        this.query = NodeWrapper.parse(sql);
        return this;
    }

    public EngineResult execute(ColumnList parameters) throws Exception {
        StatementEngine engine = this.connection.getEngine(false);
        EngineResult result = engine.execute(engine.prepare(new ParseOptions(this.query, this.mode)), parameters, 0);
        int changed = result.getUpdateCount();
        if (changed < 0) {
            return result;
        }
        result.close();
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        for (int i = 0; i < changed; i++) {
            rows.add(new Vector<Object>());
        }
        return new ResultFactory(this.connection, null).setData(new Column[0], rows).setAffectedRows(changed).build();
    }
}
