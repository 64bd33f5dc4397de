package DravoDor;

/**
 * Runs one query of a connection with its parameters: the prepared statement is kept in statement.
 */
public abstract class QueryExecutorBase {
    protected DriverConnection connection;
    protected NodeWrapper query;
    protected ColumnList parameters;
    protected BaseContext statement;

    /** The query to run, on its connection, with its parameters; statement the one prepared before, or null. */
    public void init(DriverConnection connection, NodeWrapper query, ColumnList parameters, BaseContext statement) {
        this.connection = connection;
        this.query = query;
        this.parameters = parameters;
        this.statement = statement;
    }

    public BaseContext getStatement() {
        return this.statement;
    }

    protected PropertyBag getSettings() {
        return this.connection.getSettings();
    }

    protected int getParseMode() {
        return 1;
    }

    /** The FetchSize the connection asks for, 0 when none. */
    protected int getFetchSize() {
        return this.connection.getIntProperty("FetchSize", 0);
    }

    public abstract EngineResult executeQuery() throws Exception;
}
