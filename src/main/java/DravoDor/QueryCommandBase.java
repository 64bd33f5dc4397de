package DravoDor;

/**
 * A command prepared before it runs, which runs queries on the connection's engine.
 */
public abstract class QueryCommandBase extends StatementBase {
    public void prepare() throws Exception {
    }

    @Override
    protected void preprocess() throws Exception {
        prepare();
    }

    /** Runs the query with the parameters on the connection's engine. */
    protected EngineResult executeQuery(NodeWrapper query, ColumnList parameters) throws Exception {
        StatementEngine engine = this.connection.getEngine(false);
        return engine.execute(engine.prepare(new ParseOptions(query, 1)), parameters, 0);
    }
}
