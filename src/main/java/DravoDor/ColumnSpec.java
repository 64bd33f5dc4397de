package DravoDor;

/**
 * The type of the values of a column.
 */
public interface ColumnSpec {
}
