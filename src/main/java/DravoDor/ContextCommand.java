package DravoDor;

/**
 * An operation made ready to run later on a request, with its input.
 */
public class ContextCommand {
    private final Request request;
    private final Authenticator operation;
    private final PropertyBag input;

    public ContextCommand(Request request, Authenticator operation, PropertyBag input) {
        this.request = request;
        this.operation = operation;
        this.input = input;
    }

}
