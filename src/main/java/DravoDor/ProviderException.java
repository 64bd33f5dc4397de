package DravoDor;

/**
 * An error of a listing provider, with the provider's error code.
 */
public class ProviderException extends AuthException {
    public ProviderException(int errorCode, String message) {
        super(ErrorCategory.DATA_SOURCE.getSource(), message);
        setErrorCode(errorCode);
        setCategory(ErrorCategory.DATA_SOURCE);
    }
}
