package DravoDor;

/**
 * A row of values with the lower-case names of its columns.
 */
public class RowValues {
    private final String[] names;
    private final String[] values;

    public RowValues(String[] names, String[] values) {
        this.names = names;
        this.values = values;
    }

    /** The value at the position, null outside the row. */
    public String getValue(int position) {
        return position < 0 || position >= this.values.length ? null : this.values[position];
    }

    /** The position of the column name (ignoring case), -1 when none. */
    public int indexOf(String name) {
        for (int i = 0; i < this.names.length; i++) {
            if (this.names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }
}
