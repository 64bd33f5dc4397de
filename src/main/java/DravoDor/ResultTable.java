/*
 * Presents a SHOW listing as a CommandResult by passing cursor and value calls to an EngineResult.
 * Given property bags, the first constructor reads each bag's value under each column's name once,
 * up front, and builds an in-memory result through ResultFactory. Given a query's result, the
 * second constructor wraps it unchanged. Column metadata is converted to Column once and kept
 * separately from the wrapped rows.
 */
package DravoDor;

import java.util.Vector;

/**
 * A SHOW result: rows given as property bags (each column's value is the row's value of the
 * column's name) or the rows of a query, shown under the columns' labels.
 */
public class ResultTable implements CommandResult {
    private final String database;
    private final Column[] columns;
    private final EngineResult rows;

    public ResultTable(String database, ColumnMeta[] columns, Vector<? extends PropertyBag> rows) {
        this.database = database;
        this.columns = toColumns(columns);
        Vector<Vector<Object>> data = new Vector<Vector<Object>>();
        for (PropertyBag row : rows) {
            Vector<Object> values = new Vector<Object>();
            for (ColumnMeta c : columns) {
                // Values go in the order of the columns array, so getValue(i) reads the i-th
                // column's value.
                values.add(row.getString(c.getName()));
            }
            data.add(values);
        }
        // The values are copied into new Vectors, so later changes to the bags do not reach the
        // result.
        this.rows = new ResultFactory(null, null).setData(this.columns, data).build();
    }

    /** The rows of the query, column by column in order. */
    public ResultTable(String database, ColumnMeta[] columns, EngineResult rows) {
        this.database = database;
        this.columns = toColumns(columns);
        this.rows = rows;
    }

    private static Column[] toColumns(ColumnMeta[] columns) {
        Column[] result = new Column[columns.length];
        for (int i = 0; i < columns.length; i++) {
            result[i] = columns[i].toColumn();
        }
        return result;
    }

    /** The database it lists. */
    public String getDatabase() {
        return this.database;
    }

    @Override
    public boolean next() throws Exception {
        return this.rows.next();
    }

    @Override
    public boolean previous() throws Exception {
        return this.rows.previous();
    }

    @Override
    public boolean absolute(int row) throws Exception {
        return this.rows.absolute(row);
    }

    @Override
    public void close() throws Exception {
        this.rows.close();
    }

    @Override
    public Column[] getColumns() {
        return this.columns;
    }

    @Override
    public Object getValue(int column) throws Exception {
        return this.rows.getValue(column);
    }

    @Override
    public Object getValue(int column, int sqlType) throws Exception {
        return this.rows.getValue(column, sqlType);
    }

    @Override
    public int getColumnCount() {
        // Counts the converted columns rather than the wrapped result's, so both constructors
        // answer from the same metadata.
        return this.columns.length;
    }

    @Override
    public int getRowCount() throws Exception {
        return this.rows.getRowCount();
    }

    @Override
    public void setListener(RowListener listener) {
        this.rows.setListener(listener);
    }
}
