/*
 * Evaluates AND or OR of two expressions in SQL three-valued logic, giving true, false or null for
 * unknown, and evaluates the right side only when the left side does not decide the result.
 */
package DravoDor;

/**
 * Two conditions joined by AND or OR, in three-valued logic: NULL is unknown.
 */
public class ConditionExpression extends ExpressionBase {
    private final ExpressionBase left;
    private final LogicalOperator operator;
    private final ExpressionBase right;

    public ConditionExpression(ExpressionBase left, LogicalOperator operator, ExpressionBase right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public ConditionExpression(SimpleExpression left, LogicalOperator operator, SimpleExpression right) {
        this((ExpressionBase) left, operator, (ExpressionBase) right);
    }

    public ExpressionBase getLeft() {
        return this.left;
    }

    public LogicalOperator getOperator() {
        return this.operator;
    }

    public ExpressionBase getRight() {
        return this.right;
    }

    @Override
    public Object evaluate(Row row, EngineResult source) throws Exception {
        Object l = this.left.evaluate(row, source);
        Boolean a = l == null ? null : row.getConverter().toBoolean(l, false);
        boolean and = this.operator == LogicalOperator.And;
        // A known left value that differs from the operator's identity decides the result. For
        // example, false AND anything returns false, and the right side is never evaluated.
        if (a != null && a != and) {
            return a;
        }
        Object r = this.right.evaluate(row, source);
        Boolean b = r == null ? null : row.getConverter().toBoolean(r, false);
        if (b != null && b != and) {
            return b;
        }
        // Here neither side decided the result, so both are either null or the identity value. For
        // example, true AND null gives null, while true AND true gives true.
        return a == null || b == null ? null : and;
    }

    @Override
    public ValueType getReturnType(Row row) {
        return ValueType.BOOLEAN;
    }
}
