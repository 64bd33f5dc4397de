/*
 * Collects columns with their rows, or an update count, then builds a Result that moves a cursor
 * over rows held in memory. setData and setAffectedRows may be called in either order before
 * build. The built Result shares the same Column array and row Vector, so later changes to them
 * show through. Its cursor starts before the first row.
 */
package DravoDor;

import java.util.Vector;

/**
 * Builds a result held in memory: rows of values under columns, or an update count.
 */
public class ResultFactory {
    private Column[] columns = new Column[0];
    private Vector rows = new Vector();
    /**
     * Stays -1, and build passes that on as the update count, unless setAffectedRows is called.
     */
    private int affectedRows = -1;

    public ResultFactory(ConnectionProps connection, ParseOptions options) {
    }

    /** The columns and the rows, each a Vector of values in column order. */
    public ResultFactory setData(Column[] columns, Vector rows) {
        this.columns = columns;
        this.rows = rows;
        return this;
    }

    public ResultFactory setAffectedRows(int affectedRows) {
        this.affectedRows = affectedRows;
        return this;
    }

    public EngineResult build() {
        return new Result(this.columns, this.rows, this.affectedRows);
    }

    private static final class Result implements EngineResult {
        private final ValueConverter converter = new ValueConverter();
        private final Column[] columns;
        private final Vector rows;
        private final int affectedRows;
        /**
         * The 0-based cursor: -1 is before the first row, and rows.size() is after the last.
         */
        private int row = -1;

        Result(Column[] columns, Vector rows, int affectedRows) {
            this.columns = columns;
            this.rows = rows;
            this.affectedRows = affectedRows;
        }

        @Override
        public boolean next() {
            // The cursor stops at rows.size(). With two rows, successive calls reach 0, 1, then 2
            // with false, and stay at 2.
            if (this.row < this.rows.size()) {
                this.row++;
            }
            return this.row < this.rows.size();
        }

        @Override
        public boolean previous() {
            if (this.row >= 0) {
                this.row--;
            }
            return this.row >= 0;
        }

        @Override
        public boolean absolute(int row) {
            // Turns the 1-based row into the 0-based cursor, clamped to -1..size. With three rows,
            // absolute(2) gives 1 and true; absolute(0) gives -1 and absolute(9) gives 3, both
            // false.
            this.row = Math.max(-1, Math.min(row - 1, this.rows.size()));
            return this.row >= 0 && this.row < this.rows.size();
        }

        @Override
        public void close() {
        }

        @Override
        public Column[] getColumns() {
            return this.columns;
        }

        @Override
        public Object getValue(int column) {
            // The cursor must be on a row. Each row is a Vector read by column index.
            return ((Vector) this.rows.get(this.row)).get(column);
        }

        @Override
        public Object getValue(int column, int sqlType) {
            return this.converter.convert(getValue(column), sqlType, 0);
        }

        @Override
        public int getColumnCount() {
            return this.columns.length;
        }

        @Override
        public int getRowCount() {
            return this.rows.size();
        }

        @Override
        public void setListener(RowListener listener) {
        }

        @Override
        public int getUpdateCount() {
            return this.affectedRows;
        }
    }
}
