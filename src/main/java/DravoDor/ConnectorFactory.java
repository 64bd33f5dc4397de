package DravoDor;

/**
 * Makes the per-provider transfer state of a connection context.
 */
public class ConnectorFactory {
    private final ConnectionContext context;

    public ConnectorFactory(ConnectionContext context) {
        this.context = context;
    }

    public ConnectionContext getContext() {
        return context;
    }

    public CommandOperations createOperations() {
        return new CommandOperations();
    }
}
