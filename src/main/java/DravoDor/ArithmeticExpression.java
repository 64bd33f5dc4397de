/*
 * Applies an ArithmeticOperator to its two operand expressions, wrapping each result in a
 * TypedValue and returning the plain value.
 */
package DravoDor;

/**
 * Two values joined by an arithmetic or concatenation operator.
 */
public class ArithmeticExpression extends ExpressionBase {
    private final ExpressionBase left;
    private final ArithmeticOperator operator;
    private final ExpressionBase right;

    public ArithmeticExpression(ExpressionBase left, ArithmeticOperator operator, ExpressionBase right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    @Override
    public Object evaluate(Row row, EngineResult source) throws Exception {
        // Both sides are always evaluated, even when one is NULL.
        return this.operator.apply(TypedValue.of(this.left.evaluate(row, source)),
                TypedValue.of(this.right.evaluate(row, source))).getValue();
    }

    /** Text for concatenation; for arithmetic, by the value. */
    @Override
    public ValueType getReturnType(Row row) {
        // A + of two texts also yields text, yet only CONCAT reports STRING here.
        return this.operator == ArithmeticOperator.CONCAT ? ValueType.STRING : null;
    }
}
