/*
 * Boolean NOT over another operand, keeping null as null.
 */
package DravoDor;

public final class NegatedExpression extends ExpressionBase {

    private final Operand inner;

    public NegatedExpression(Operand inner) {
        this.inner = inner;
    }

    /** The negated condition, or null when the operand is not a condition. */
    public Condition getOperand() {
        return inner instanceof Condition ? (Condition) inner : null;
    }

    @Override
    public Object evaluate(Row row, EngineResult source) throws Exception {
        // A null operand value yields null rather than true; any other value is converted by the
        // row's converter (default false) and inverted, so a value converting to true returns
        // false.
        Object value = inner.evaluate(row, source);
        return value == null ? null : !row.getConverter().toBoolean(value, false);
    }

    @Override
    public ValueType getReturnType(Row row) throws Exception {
        return ValueType.BOOLEAN;
    }

    @Override
    public boolean hasMore() throws Exception {
        return inner.hasMore();
    }
}
