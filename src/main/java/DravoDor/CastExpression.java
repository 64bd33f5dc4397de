package DravoDor;

/**
 * CAST(value AS type): the value converted to the type, which is also the column type the
 * functions inside it see.
 */
public class CastExpression extends ExpressionBase {
    private final ExpressionBase value;
    private final ValueType type;

    public CastExpression(ExpressionBase value, ValueType type) {
        this.value = value;
        this.type = type;
    }

    @Override
    public Object evaluate(Row row, EngineResult source) throws Exception {
        EvalContext context = row.getContext();
        ValueType outer = context.getColumnType();
        context.setColumnType(this.type);
        try {
            return row.getConverter().convert(this.value.evaluate(row, source), this.type.sqlType, this.type.scale);
        } finally {
            context.setColumnType(outer);
        }
    }

    @Override
    public ValueType getReturnType(Row row) {
        return this.type;
    }
}
