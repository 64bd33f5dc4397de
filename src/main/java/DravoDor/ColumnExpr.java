package DravoDor;

/**
 * A reference to a column of the row by its name.
 */
public class ColumnExpr extends ExpressionBase {
    private final String name;

    public ColumnExpr(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public Object evaluate(Row row, ConnectionContext2 source) {
        return row.getValue(this.name);
    }

    @Override
    public ValueType getReturnType(Row row) {
        return row.getType(this.name);
    }
}
