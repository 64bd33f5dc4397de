package DravoDor;

/**
 * A table read row by row for a statement: it describes its columns and gives one row a fetch.
 */
public interface TableCursor extends ColumnSpec {
    void initialize(Context session) throws Exception;

    Cell fetch(StatementHandle statement) throws Exception;

    void close() throws Exception;

    ColumnSpec[] getColumnSpecs();

    ColumnImpl getColumnInfo(int tableIndex, int columnIndex);
}
