package DravoDor;

/**
 * A column of a cursor table (AbstractCursorTable).
 */
public class ColumnImpl extends Column {
    protected ColumnImpl(Column c, int dataType) {
        super(dataType, c);
    }

    /** A copy of the column with the java.sql.Types code given. */
    public static ColumnImpl adjusted(ColumnImpl c, int dataType) {
        return new ColumnImpl(c, dataType);
    }
}
