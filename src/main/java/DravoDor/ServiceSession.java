package DravoDor;

/**
 * The context and transfer state a storage service works in.
 */
public class ServiceSession {
    private final ConnectionContext context;
    private final CommandOperations operations;

    public ServiceSession(ConnectionContext context, CommandOperations operations) {
        this.context = context;
        this.operations = operations;
    }

    public ConnectionContext getContext() {
        return context;
    }

    public CommandOperations getOperations() {
        return operations;
    }
}
