package DravoDor;

/**
 * The columns whose values a locally evaluated statement reads from its input rows.
 */
public class ValueList {
    private final Column[] columns;

    public ValueList(Column[] columns) {
        this.columns = columns;
    }

    public Column[] getColumns() {
        return this.columns;
    }
}
