package DravoDor;

/**
 * A value written in the statement: a literal with its type.
 */
public class ColumnDef extends ExpressionBase {
    private final TypedValue value;
    private final String parameter;

    public ColumnDef(TypedValue value) {
        this.value = value;
        this.parameter = null;
    }

    /** The value of the statement's parameter of the name (@p0 ...). */
    public ColumnDef(String parameter) {
        this.value = new TypedValue(ValueType.NULL, null);
        this.parameter = parameter;
    }

    /** The name of the parameter it stands for, or null for a literal. */
    public String getParameter() {
        return this.parameter;
    }

    public ColumnDef(ValueType type, Object value) {
        this(new TypedValue(type, value));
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
    public Object evaluate(Row row, EngineResult source) {
        if (this.parameter != null) {
            return row.getContext().getParameter(this.parameter.replaceFirst("^@", ""));
        }
        return this.value.getValue();
    }

    @Override
    public ValueType getReturnType(Row row) {
        return this.value.getType();
    }
}
