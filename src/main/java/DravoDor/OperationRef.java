package DravoDor;

/**
 * An operation to run, by name or as an object, from the script at a path.
 */
public class OperationRef {
    private final SessionHolder holder;
    private final String scriptPath;
    private final String name;
    private final Authenticator operation;

    public OperationRef(SessionHolder holder, String scriptPath, String name) {
        this(holder, scriptPath, name, null);
    }

    public OperationRef(SessionHolder holder, String scriptPath, Authenticator operation) {
        this(holder, scriptPath, null, operation);
    }

    private OperationRef(SessionHolder holder, String scriptPath, String name, Authenticator operation) {
        this.holder = holder;
        this.scriptPath = scriptPath;
        this.name = name;
        this.operation = operation;
    }

    /** The rows it gives for the input. */
    java.util.Vector run(Session2 input) throws AuthException {
        return this.operation != null ? this.holder.runOperation(this.operation, input)
                : this.holder.runOperation(this.name, input);
    }
}
