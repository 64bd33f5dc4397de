package DravoDor;

/**
 * The columns of a table with their metadata: a ColumnFilterList over the columns given.
 */
public class ColumnCollection extends ColumnFilterList {
    public ColumnCollection(Column[] columns) {
        super(columns == null ? new Column[0] : columns);
    }
}
