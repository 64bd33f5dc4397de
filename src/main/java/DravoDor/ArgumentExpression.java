package DravoDor;

/**
 * An argument of EXEC: its value, under a name (@name = value) or none (by position).
 */
public class ArgumentExpression extends ExpressionBase {
    private final String name;
    private final ExpressionBase value;

    public ArgumentExpression(String name, ExpressionBase value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return this.name;
    }

    public ExpressionBase getValue() {
        return this.value;
    }

    @Override
    public Object evaluate(Row row, EngineResult source) throws Exception {
        return this.value.evaluate(row, source);
    }

    @Override
    public ValueType getReturnType(Row row) throws Exception {
        return this.value.getReturnType(row);
    }
}
