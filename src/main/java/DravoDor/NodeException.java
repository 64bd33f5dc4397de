package DravoDor;

/**
 * A statement placed where the script language does not allow it.
 */
public class NodeException extends ScriptError {
    public NodeException(String code, String message, ScriptNode node) {
        super(code, message, node);
    }
}
