/*
 * Runs a prepared statement by first offering it to StatementRouter, then choosing a branch by the
 * statement's class. Data changes run themselves, and EXEC and table commands go to the
 * connection's metadata provider. A statement that matches none of these is reported as
 * unsupported.
 */
package DravoDor;

/**
 * The local SQL engine: prepares a parsed statement and runs it. A SELECT runs in SelectExecutor over
 * the rows the connection's metadata provider gives for its tables; an EXEC is the provider's to run.
 */
public class StatementEngine {
    private final DriverConnection connection;

    public StatementEngine(DriverConnection connection) {
        this.connection = connection;
    }

    public DriverConnection getConnection() {
        return this.connection;
    }

    public BaseContext prepare(ParseOptions options) {
        return new BaseContext(options);
    }

    public EngineResult execute(BaseContext context, ColumnList parameters, int flags) throws Exception {
        Input statement = context.getOptions().getQuery().getStatement();
        // The router goes first, so snapshots, memory tables, batch inserts, SHOW and identity
        // queries take precedence over the generic branches below; a null answer means it did not
        // handle the statement.
        EngineResult routed = StatementRouter.execute(this.connection, context, parameters);
        if (routed != null) {
            return routed;
        }
        if (statement instanceof SelectStatement) {
            return select((SelectStatement) statement, context.getOptions(), parameters);
        }
        if (statement instanceof ExecStatement) {
            ExecStatement exec = (ExecStatement) statement;
            // Before the provider runs an EXEC, the statement gets a signature built from the
            // provider's procedure columns for its table name, with null catalog and schema.
            exec.setSignature(new ProcedureSignature(this.connection.getProvider().getProcedureColumns(null, null,
                    exec.getTable().getTableName())));
            return this.connection.getProvider().execute(new ContextWrapper(this.connection, context.getOptions()), parameters, 0);
        }
        if (statement instanceof DataChangeStatement) {
            return ((DataChangeStatement) statement).run(this.connection, context, parameters);
        }
        if (statement instanceof TableCommand) {
            return this.connection.getProvider().execute(new ContextWrapper(this.connection, context.getOptions()), parameters, 0);
        }
        throw ErrorFactory.create(ErrorCategory.STMT, "The statement is not supported.");
    }

    private EngineResult select(SelectStatement select, ParseOptions options, ColumnList parameters) throws Exception {
        return new SelectExecutor(this.connection, options, parameters).run(select, options);
    }
}
