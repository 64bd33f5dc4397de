package DravoDor;

/**
 * An AuthException raised by the data-access parts; unchecked like its parent.
 */
public class AdoException extends AuthException {
    public AdoException(String code, String message) {
        super(code, message);
    }

    public AdoException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
