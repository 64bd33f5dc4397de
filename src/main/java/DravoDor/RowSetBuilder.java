package DravoDor;

/**
 * Rows handed to a bulk copy table, with the connection settings they were made under.
 */
public class RowSetBuilder {
    private final EngineResult rows;
    private final PropertyBag settings;

    public RowSetBuilder(EngineResult rows, PropertyBag settings) {
        this.rows = rows;
        this.settings = settings;
    }

    public EngineResult getRows() {
        return this.rows;
    }

    public PropertyBag getSettings() {
        return this.settings;
    }
}
