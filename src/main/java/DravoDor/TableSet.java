package DravoDor;

/**
 * The tables of a query, looked up by name.
 */
public class TableSet {
    private final TableRow[] rows;

    public TableSet(TableRow[] rows) {
        this.rows = rows == null ? new TableRow[0] : rows;
    }

    public boolean contains(String name) {
        for (TableRow row : rows) {
            if (StringUtils.equalsIgnoreCase(row.getValue("name"), name)) {
                return true;
            }
        }
        return false;
    }
}
