package DravoDor;

/**
 * A call of a SQL function of the catalog by name.
 */
public class FunctionCall extends ExpressionBase {
    private final String name;
    private final ExpressionList<ExpressionBase> args;

    @SuppressWarnings("unchecked")
    public FunctionCall(String name, ExpressionList<? extends AbstractCommandBase> args) {
        this.name = name;
        this.args = (ExpressionList<ExpressionBase>) args;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public Object evaluate(Row row, EngineResult source) throws Exception {
        Object[] values = new Object[this.args.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = this.args.get(i).evaluate(row, source);
        }
        return row.getContext().getFunctions().get(this.name).call(row.getContext(), values);
    }

    /** The function's type, or null when it depends on the value. */
    @Override
    public ValueType getReturnType(Row row) {
        int type = row.getContext().getFunctions().get(this.name).getType();
        return type == -99 ? null : new ValueType(type);
    }
}
