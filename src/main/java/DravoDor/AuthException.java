package DravoDor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The program's error: one error record, with its source (the code given first, such as
 * "rsb:call"), a numeric code, a category and named properties. Unchecked, so the Session2
 * overrides that declare it and those that do not agree.
 */
public class AuthException extends RuntimeException {
    private final String code;
    private int errorCode;
    private ErrorCategory category;
    private final Map<String, String> properties = new LinkedHashMap<String, String>();

    public AuthException(String code, String message) {
        this(code, message, null);
    }

    public AuthException(String code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /** The error's source, as given to the constructor. */
    public String getCode() {
        return this.code;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCategory getCategory() {
        return this.category;
    }

    public void setCategory(ErrorCategory category) {
        this.category = category;
    }

    public String getProperty(String name) {
        return this.properties.get(name);
    }

    public void setProperty(String name, String value) {
        this.properties.put(name, value);
    }

    public Map<String, String> getProperties() {
        return this.properties;
    }
}
