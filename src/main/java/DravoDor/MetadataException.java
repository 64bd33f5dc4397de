package DravoDor;

/**
 * An error in a script's metadata.
 */
public class MetadataException extends AuthException {
    public MetadataException(String message) {
        super(ErrorCategory.RSB.getSource(), message);
        setCategory(ErrorCategory.RSB);
    }
}
