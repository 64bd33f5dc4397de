package DravoDor;

/**
 * An error a SQL function raises about its arguments.
 */
public class SqlFunctionException extends AdoException {
    public SqlFunctionException(String message) {
        super(ErrorCategory.SQL.getSource(), message);
        setCategory(ErrorCategory.SQL);
    }
}
