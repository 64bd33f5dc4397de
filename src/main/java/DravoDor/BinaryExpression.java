/*
 * Compares the values of two sub-expressions for one row. evaluate gets both values and returns
 * null when either is null; otherwise the sign from compare goes to the operator, which turns it
 * into the boolean result. compare is static and needs only a converter to choose how the pair is
 * ordered.
 */
package DravoDor;

import java.math.BigDecimal;

/**
 * A comparison of two values. NULL on either side gives NULL. Numbers compare by value, date-times
 * by time, other values by their text.
 */
public class BinaryExpression extends ExpressionBase {
    private final ExpressionBase left;
    private final Operator operator;
    private final ExpressionBase right;

    public BinaryExpression(ExpressionBase left, Operator operator, ExpressionBase right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public BinaryExpression(AbstractCommandBase left, Operator operator, AbstractCommandBase right) {
        // Both arguments must be ExpressionBase instances; any other AbstractCommandBase fails the
        // cast with ClassCastException.
        this((ExpressionBase) left, operator, (ExpressionBase) right);
    }

    public ExpressionBase getLeft() {
        return this.left;
    }

    public Operator getOperator() {
        return this.operator;
    }

    /** The operator as written: "=", "<>", ... */
    public String getOperatorText() {
        return this.operator.getSymbol();
    }

    public ExpressionBase getRight() {
        return this.right;
    }

    @Override
    public Object evaluate(Row row, EngineResult source) throws Exception {
        Object l = this.left.evaluate(row, source);
        Object r = this.right.evaluate(row, source);
        if (l == null || r == null) {
            return null;
        }
        return this.operator.test(compare(l, r, row.getConverter()));
    }

    /**
     * The checks run in order: numbers, then Clock values, then booleans, then text. Numbers
     * compare by value only when one side is a Number, so 10 against "9.5" gives BigDecimal 10 vs
     * 9.5 and 1. The strings "10" and "9" fall through to text instead, where "10" sorts first.
     */
    static int compare(Object l, Object r, ValueConverter converter) {
        if ((l instanceof Number || r instanceof Number) && isNumeric(l) && isNumeric(r)) {
            return new BigDecimal(converter.toText(l).trim()).compareTo(new BigDecimal(converter.toText(r).trim()));
        }
        if (l instanceof Clock || r instanceof Clock) {
            Clock a = l instanceof Clock ? (Clock) l : Clock.parse(converter.toText(l));
            Clock b = r instanceof Clock ? (Clock) r : Clock.parse(converter.toText(r));
            return Long.compare(a.toMillis(), b.toMillis());
        }
        if (l instanceof Boolean || r instanceof Boolean) {
            return Boolean.compare(converter.toBoolean(l, false), converter.toBoolean(r, false));
        }
        return converter.toText(l).compareTo(converter.toText(r));
    }

    private static boolean isNumeric(Object v) {
        if (v instanceof Number) {
            // NaN and infinite doubles have no BigDecimal form, so they stay out of the numeric
            // branch.
            return !(v instanceof Double && (((Double) v).isNaN() || ((Double) v).isInfinite()));
        }
        return v instanceof String && ((String) v).trim().matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
    }

    @Override
    public ValueType getReturnType(Row row) {
        return ValueType.BOOLEAN;
    }
}
