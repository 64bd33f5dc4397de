/*
 * Runs an identity query in one of two ways. If the connection's function registry supports
 * SCOPE_IDENTITY, it runs as a one-row select; otherwise it runs through a non-streaming
 * ResultExecutor over an empty result. prepare sets the flag that execute branches on, so prepare
 * must run first; until it does, the flag stays false.
 */
package DravoDor;

import java.util.Vector;

class IdentityQueryCommand extends QueryCommandBase {

    private boolean scopeIdentitySupported = false;

    @Override
    public void prepare() throws Exception {
        // SCOPE_IDENTITY is looked up with an empty argument list.
        scopeIdentitySupported = connection.getFunctionRegistry().lookup(new FunctionCall("SCOPE_IDENTITY", new ExpressionList<AbstractCommandBase>())).isSupported();
    }

    @Override
    public EngineResult execute() throws Exception {
        if (scopeIdentitySupported) {
            SelectCommand select = new SelectCommand();
            select.setConnection(connection);
            select.setStatement(statement);
            select.setLimit(1);
            select.init();
            return select.execute();
        }

        // Query stmt
        EngineResult result = new ResultFactory(connection, null).setData(new Column[0], new Vector()).build();

        CommandBuilder cb = new CommandBuilder(connection, null, new Column[0]);
        // Source-side function resolution is disabled for this builder.
        cb.setOption(ConnectionOption.SourceResolvesFunctions, "Disable");

        ResultExecutor output = new ResultExecutor(connection, statement.getText(), result);
        output.setValues(new ValueList(result.getColumns()));

        output.setCommandBuilder(cb);

        output.setStreaming(false);
        output.start();
        return output;
    }
}
