package DravoDor;

/**
 * The error of an HTTP exchange or of a part that reports through one; unchecked.
 */
public class HttpException extends AuthException {
    public HttpException(Throwable cause) {
        super(ErrorCategory.HTTP.getSource(), StringUtils.getMessage(cause), cause);
        setCategory(ErrorCategory.HTTP);
    }
}
