package DravoDor;

import java.util.Arrays;
import java.util.Iterator;

/**
 * The columns of a table with their metadata.
 */
public class ColumnCollection implements Iterable<Column> {
    private final Column[] columns;

    public ColumnCollection(Column[] columns) {
        this.columns = columns == null ? new Column[0] : columns;
    }

    public int size() {
        return this.columns.length;
    }

    public Column getColumn(int index) {
        return this.columns[index];
    }

    public String getColumnName(int index) {
        return this.columns[index].getName();
    }

    /** The column of the name, ignoring case, or null. */
    public Column getColumnByName(String name) {
        for (Column c : this.columns) {
            if (c != null && c.getName().equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    public boolean containsColumn(String name) {
        return getColumnByName(name) != null;
    }

    /** Whether a value can be written to the column: it is not read-only. */
    public boolean isDefinitelyWritable(int index) {
        return !this.columns[index].isReadOnly();
    }

    /** A property of the column at the index. */
    public String getMetadataAt(int index, String name) {
        return index < this.columns.length ? this.columns[index].getString(name) : null;
    }

    public Column[] toArray() {
        return this.columns.clone();
    }

    @Override
    public Iterator<Column> iterator() {
        return Arrays.asList(this.columns).iterator();
    }
}
