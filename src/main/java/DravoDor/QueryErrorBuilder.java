package DravoDor;

/**
 * Errors of a query: a message with its arguments, in the SQL category.
 */
public final class QueryErrorBuilder {
    private QueryErrorBuilder() {
    }

    public static ErrorBuilder.Builder format(String message, Object... args) {
        return new ErrorBuilder.Builder().format(message, args).category(ErrorCategory.SQL);
    }
}
