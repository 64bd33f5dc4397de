package DravoDor;

/**
 * A syntax error in SQL or expression text, with the column of the error from 1.
 */
public class SqlSyntaxException extends AdoException {
    private final int column;

    public SqlSyntaxException(String message, int column) {
        super(ErrorCategory.SQL.getSource(), message);
        setCategory(ErrorCategory.SQL);
        this.column = column;
    }

    public int getColumn() {
        return this.column;
    }
}
