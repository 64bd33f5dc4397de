package DravoDor;

/**
 * Runs queries against a table snapshot.
 */
public class TableSnapshotQuery extends QueryExecutorBase {

    /**
     * Runs the query against the snapshot and returns the result set.
     */
    @Override
    public EngineResult executeQuery() throws Exception {
        SnapshotEngine engine = new SnapshotEngine(this.connection, this.getSettings());
        // The prepared statement is kept in this.statement so it is still available after this
        // method returns.
        this.statement = engine.prepare(new ParseOptions(this.query, this.getParseMode(), null, null));
        return engine.execute(this.statement, this.parameters, this.getFetchSize());
    }

}
