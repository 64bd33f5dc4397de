/*
 * Converts rows given as property bags into typed values up front, then serves them through an
 * in-memory result built by ResultFactory and passes every cursor and value call on to it. Each
 * row's value is looked up by column name, so the value order follows the columns array.
 */
package DravoDor;

import java.util.List;
import java.util.Vector;

/**
 * A result over rows given as property bags: each column's value is the row's value of the
 * column's name, typed as the column.
 */
public class ListResult implements EngineResult {
    private final EngineResult rows;

    public ListResult(MetadataNode owner, List rows, Column[] columns) {
        ValueConverter converter = new ValueConverter();
        Vector<Vector<Object>> data = new Vector<Vector<Object>>();
        for (Object r : rows) {
            Vector<Object> values = new Vector<Object>();
            for (Column c : columns) {
                // Each row must be a PropertyBag or the cast throws; a name the row lacks gives
                // null, which stays null instead of being converted.
                String text = ((PropertyBag) r).getString(c.getName());
                values.add(text == null ? null : converter.convert(text, c.getDataType(), c.getScale()));
            }
            data.add(values);
        }
        // The wrapped result is built once here, holding all the converted rows; the methods below
        // only forward to it.
        this.rows = new ResultFactory(null, null).setData(columns, data).build();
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
    public Column[] getColumns() throws Exception {
        return this.rows.getColumns();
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
        return this.rows.getColumnCount();
    }

    @Override
    public int getRowCount() throws Exception {
        return this.rows.getRowCount();
    }

    /**
     * Row listeners are not passed on to the wrapped result, so setting one changes nothing.
     */
    @Override
    public void setListener(RowListener listener) {
    }
}
