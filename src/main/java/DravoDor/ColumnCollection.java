package DravoDor;

/**
 * The columns of a table with their metadata.
 */
public interface ColumnCollection {
}
