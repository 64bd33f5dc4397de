package DravoDor;

/**
 * A command that runs one statement on a connection with its parameters: init, preprocess, execute
 * and wrapResult in turn.
 */
public abstract class StatementBase {
    protected DriverConnection connection;
    protected ParserNode statement;
    protected ColumnList parameters = new ColumnList();
    protected CommandSettings settings;
    protected DataSource targetTable;

    public void setConnection(DriverConnection connection) {
        this.connection = connection;
        this.settings = new CommandSettings(connection);
    }

    public void setStatement(ParserNode statement) {
        this.statement = statement;
    }

    public void setParameters(ColumnList parameters) {
        this.parameters = parameters == null ? new ColumnList() : parameters;
    }

    public CommandSettings getSettings() {
        return this.settings;
    }

    public void init() {
    }

    protected void preprocess() throws Exception {
    }

    protected EngineResult wrapResult(EngineResult result) throws Exception {
        return result;
    }

    public abstract EngineResult execute() throws Exception;

    /** Runs the statement: init, preprocess, execute, wrapResult. */
    public EngineResult run() throws Exception {
        init();
        preprocess();
        return wrapResult(execute());
    }
}
