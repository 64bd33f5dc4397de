package DravoDor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The description of one error before it is thrown: category, numeric code, message and
 * properties. ErrorFactory turns it into the exception.
 */
public class ErrorBuilder {
    private ErrorCategory category = ErrorCategory.CORE;
    private int code;
    private String message;
    private final Map<String, String> properties = new LinkedHashMap<String, String>();

    public ErrorBuilder(String message) {
        this.message = message;
    }

    public ErrorBuilder(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorBuilder(ErrorCategory category, String message) {
        this.category = category;
        this.message = message;
    }

    public ErrorBuilder(ErrorCategory category, int code, String message) {
        this.category = category;
        this.code = code;
        this.message = message;
    }

    public ErrorCategory getCategory() {
        return this.category;
    }

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    public Map<String, String> getProperties() {
        return this.properties;
    }

    public static Builder message(String message) {
        return new Builder().message(message);
    }

    /** Builds an ErrorBuilder one field at a time. */
    public static class Builder {
        private final ErrorBuilder error = new ErrorBuilder(null);

        public Builder category(ErrorCategory category) {
            this.error.category = category;
            return this;
        }

        public Builder code(int code) {
            this.error.code = code;
            return this;
        }

        public Builder message(String message) {
            this.error.message = message;
            return this;
        }

        public Builder format(String format, Object... args) {
            this.error.message = StringUtils.format(format, args);
            return this;
        }

        public Builder property(String name, String value) {
            this.error.properties.put(name, value);
            return this;
        }

        public ErrorBuilder build() {
            return this.error;
        }
    }
}
