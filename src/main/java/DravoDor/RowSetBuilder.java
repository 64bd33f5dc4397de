package DravoDor;

/**
 * Rows handed to a bulk copy table, with the connection settings they were made under.
 */
public class RowSetBuilder {
    private final ConnectionContext2 rows;
    private final PropertyBag settings;

    public RowSetBuilder(ConnectionContext2 rows, PropertyBag settings) {
        this.rows = rows;
        this.settings = settings;
    }

    public ConnectionContext2 getRows() {
        return this.rows;
    }

    public PropertyBag getSettings() {
        return this.settings;
    }
}
