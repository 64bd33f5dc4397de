package DravoDor;

/**
 * Tells whether a column of a table is wanted.
 */
public interface ColumnMatcher {
    boolean matches(String tableName, String columnName) throws Exception;
}
