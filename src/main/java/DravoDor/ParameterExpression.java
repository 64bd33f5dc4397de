package DravoDor;

/**
 * A parameter of the statement (@name, or ? numbered from 1 as @p1 ...), whose value the
 * statement's parameters give.
 */
public class ParameterExpression extends ExpressionBase {
    private final String name;

    public ParameterExpression(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public Object evaluate(Row row, EngineResult source) throws Exception {
        return row.getContext().getParameter(this.name);
    }

    @Override
    public ValueType getReturnType(Row row) {
        return null;
    }
}
