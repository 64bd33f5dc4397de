package DravoDor;

import java.util.Map;

/**
 * The one error factory: every error the program raises is made here, as an AdoException whose
 * record carries the source, code, message and properties given.
 */
public final class ErrorFactory {
    private ErrorFactory() {
    }

    public static AdoException create(String message) {
        return create(ErrorCategory.CORE, message);
    }

    public static AdoException create(ErrorCategory category, String format, Object... args) {
        AdoException ex = new AdoException(category.getSource(), StringUtils.format(format, args));
        ex.setCategory(category);
        return ex;
    }

    /** An error of the named source, such as a function's class name. */
    public static AdoException create(String source, String format, Object... args) {
        AdoException ex = new AdoException(source, StringUtils.format(format, args));
        ex.setCategory(ErrorCategory.CORE);
        return ex;
    }

    public static AdoException create(ErrorBuilder error) {
        return create(error, null);
    }

    private static AdoException create(ErrorBuilder error, Throwable cause) {
        AdoException ex = new AdoException(error.getCategory().getSource(), error.getMessage(), cause);
        ex.setCategory(error.getCategory());
        ex.setErrorCode(error.getCode());
        for (Map.Entry<String, String> e : error.getProperties().entrySet()) {
            ex.setProperty(e.getKey(), e.getValue());
        }
        return ex;
    }

    public static AuthException wrap(Throwable ex) {
        return wrap(ex, ErrorCategory.CORE);
    }

    /** The AuthException itself, or a new one of the category around any other throwable. */
    public static AuthException wrap(Throwable ex, ErrorCategory category) {
        if (ex instanceof AuthException) {
            return (AuthException) ex;
        }
        AdoException wrapped = new AdoException(category.getSource(), StringUtils.getMessage(ex), ex);
        wrapped.setCategory(category);
        return wrapped;
    }

    public static AdoException wrap(ErrorBuilder error) {
        return create(error);
    }

    /** A new error described by error, caused by ex. */
    public static AdoException wrap(Throwable ex, ErrorBuilder error) {
        return create(error, ex);
    }

    public static AdoException wrapWithMessage(Throwable ex, String message) {
        AdoException wrapped = new AdoException(ErrorCategory.CORE.getSource(), message, ex);
        wrapped.setCategory(ErrorCategory.CORE);
        return wrapped;
    }

    /** The message text with its arguments; there is one language, so it is the text given. */
    public static String localize(String message, Object... args) {
        return StringUtils.format(message, args);
    }

    /** The status code an HTTP error carries, as text, or null. */
    public static String getStatusCode(Exception ex) {
        for (Throwable t = ex; t != null; t = t.getCause()) {
            if (t instanceof AuthException) {
                String status = ((AuthException) t).getProperty("http.statuscode");
                if (status != null) {
                    return status;
                }
            }
        }
        return null;
    }

    /** The error of a missing resource of a kind (bucket, container, ...). */
    public static ServiceException forResource(String kind, String name, Exception cause) {
        ServiceException e = new ServiceException(StringUtils.format("The {0} '{1}' was not found.", kind, name), cause);
        e.getErrors().add(new ErrorBuilder(404, e.getMessage()));
        return e;
    }

    /** The error of a missing path. */
    public static ServiceException forPath(String path, Exception cause) {
        ServiceException e = new ServiceException(StringUtils.format("The path '{0}' was not found.", path), cause);
        e.getErrors().add(new ErrorBuilder(404, e.getMessage()));
        return e;
    }
}
