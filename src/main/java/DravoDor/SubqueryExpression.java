package DravoDor;

/**
 * (SELECT ...) as a value: the first column of its first row, NULL when it gives no row.
 */
public class SubqueryExpression extends ExpressionBase implements SubqueryHolder {
    private final SelectStatement statement;

    public SubqueryExpression(SelectStatement statement) {
        this.statement = statement;
    }

    public Input getStatement() {
        return this.statement;
    }

    @Override
    public ColumnRef getQuery() {
        return this.statement;
    }

    @Override
    public Object evaluate(Row row, EngineResult source) throws Exception {
        java.util.List<Object> values = row.getContext().getEngine().getExecutor().firstColumn(this.statement);
        return values.isEmpty() ? null : values.get(0);
    }

    @Override
    public ValueType getReturnType(Row row) {
        return null;
    }
}
