package DravoDor;

/**
 * What a statement runs in: the connection and the values of its parameters.
 */
public class ExecutionContext {
    private final DriverConnection connection;
    private final ColumnList parameters;

    public ExecutionContext(DriverConnection connection, ColumnList parameters) {
        this.connection = connection;
        this.parameters = parameters;
    }

    public DriverConnection getConnection() {
        return this.connection;
    }

    public ColumnList getParameters() {
        return this.parameters;
    }
}
