package DravoDor;

import java.util.List;

/**
 * Reads rows of text by column index.
 */
public class ResultReader {
    private final String[] columns;
    private final List<PropertyBag> rows;
    private int row = -1;

    public ResultReader(String[] columns, List<PropertyBag> rows) {
        this.columns = columns;
        this.rows = rows;
    }

    /** The index of the named column, ignoring case, or -1. */
    public int getColumnIndex(String name) {
        for (int i = 0; i < this.columns.length; i++) {
            if (this.columns[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public boolean next() {
        return ++this.row < this.rows.size();
    }

    /** The text of the column of the current row, or null. */
    public String getString(int column) {
        return column < 0 ? null : this.rows.get(this.row).getString(this.columns[column]);
    }
}
