package DravoDor;

/**
 * The engine's result: a reader over rows, with its columns. Columns are numbered from 0.
 */
public interface EngineResult {
    boolean next() throws Exception;

    boolean previous() throws Exception;

    /** Moves to the row numbered from 1. */
    boolean absolute(int row) throws Exception;

    void close() throws Exception;

    Column[] getColumns() throws Exception;

    Object getValue(int column) throws Exception;

    /** The value converted to the java.sql.Types code given. */
    Object getValue(int column, int sqlType) throws Exception;

    int getColumnCount();

    /** The number of rows, or -1 when not known. */
    int getRowCount() throws Exception;

    void setListener(RowListener listener);

    /** The rows a statement changed, or -1 for a query. */
    default int getUpdateCount() throws Exception {
        return -1;
    }
}
