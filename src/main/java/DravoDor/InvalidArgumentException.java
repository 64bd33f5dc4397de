package DravoDor;

/**
 * An argument with a value the operation or formatter does not allow.
 */
public class InvalidArgumentException extends AdoException {
    public InvalidArgumentException(String message) {
        super("rsb:argument", message);
    }
}
