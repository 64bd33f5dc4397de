package DravoDor;

import java.util.ArrayList;
import java.util.List;

/**
 * An error a storage service answered, with the errors it gave (code and message in each).
 */
public class ServiceException extends AuthException {
    private final List<ErrorBuilder> errors = new ArrayList<ErrorBuilder>();

    public ServiceException(String message, Throwable cause) {
        super(ErrorCategory.DATA_SOURCE.getSource(), message, cause);
        setCategory(ErrorCategory.DATA_SOURCE);
        if (cause instanceof AuthException) {
            getProperties().putAll(((AuthException) cause).getProperties());
        }
    }

    /** The error of an HTTP exchange: its message (code: message) as the one error. */
    public static ServiceException of(AuthException e) {
        ServiceException s = new ServiceException(e.getMessage(), e);
        s.errors.add(new ErrorBuilder(e.getMessage()));
        return s;
    }

    public List<ErrorBuilder> getErrors() {
        return errors;
    }
}
