package DravoDor;

/**
 * An error in a script statement, with the statement's location.
 */
public class ScriptError extends AdoException {
    private final transient ScriptNode node;

    public ScriptError(String code, String message, ScriptNode node) {
        super(code, node != null && node.location != null ? message + " (" + node.location + ")" : message);
        setCategory(ErrorCategory.RSB);
        this.node = node;
    }

    public ScriptNode getNode() {
        return this.node;
    }
}
