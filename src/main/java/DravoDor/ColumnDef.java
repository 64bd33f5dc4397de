package DravoDor;

/**
 * A value written in the statement: a literal with its type.
 */
public class ColumnDef extends ExpressionBase {
    private final TypedValue value;

    public ColumnDef(TypedValue value) {
        this.value = value;
    }

    public Object getValue() {
        return this.value.getValue();
    }

    /** A literal has no name. */
    public String getName() {
        return null;
    }

    public ValueType getType() {
        return this.value.getType();
    }

    @Override
    public Object evaluate(Row row, ConnectionContext2 source) {
        return this.value.getValue();
    }

    @Override
    public ValueType getReturnType(Row row) {
        return this.value.getType();
    }
}
