/*
 * Evaluates one binary operator on two TypedValues. apply first handles NULL and text
 * concatenation. It then turns each operand into a Number through toNumber and picks integer,
 * decimal or double arithmetic, in that order, by the operand types.
 */
package DravoDor;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * The binary operators of arithmetic, concatenation and bitwise AND. A NULL operand gives NULL.
 * Two integers give an integer (BIGINT when either is), a DECIMAL a DECIMAL, any other number a
 * DOUBLE; + of two texts concatenates them.
 */
public enum ArithmeticOperator {
    CONCAT, PLUS, MINUS, MULTIPLY, DIVIDE, MODULUS, BitwiseAND;

    private static final ValueConverter CONVERTER = new ValueConverter();

    public TypedValue apply(TypedValue left, TypedValue right) {
        Object l = left.getValue();
        Object r = right.getValue();
        if (l == null || r == null) {
            return new TypedValue(ValueType.NULL, null);
        }
        // + concatenates only when neither side is a Number: "1" + "2" gives "12", while 5 + "3"
        // is numeric.
        if (this == CONCAT || (this == PLUS && !(l instanceof Number) && !(r instanceof Number))) {
            return TypedValue.of(CONVERTER.toText(l) + CONVERTER.toText(r));
        }
        Number a = toNumber(l);
        Number b = toNumber(r);
        // Short and Byte count as integers too. Integer 5 plus the text "3", which is read as Long
        // 3, gives Long 8.
        if (isIntegral(a) && isIntegral(b)) {
            long x = a.longValue();
            long y = b.longValue();
            if ((this == DIVIDE || this == MODULUS) && y == 0) {
                throw ErrorFactory.create(ErrorCategory.CORE, "Divide by zero error encountered.");
            }
            long v;
            switch (this) {
                // The exact methods throw ArithmeticException on long overflow instead of
                // wrapping.
                case PLUS: v = Math.addExact(x, y); break;
                case MINUS: v = Math.subtractExact(x, y); break;
                case MULTIPLY: v = Math.multiplyExact(x, y); break;
                // Long division truncates toward zero: 7 / 2 is 3, and -7 % 2 is -1.
                case DIVIDE: v = x / y; break;
                case MODULUS: v = x % y; break;
                default: v = x & y; break;
            }
            return a instanceof Long || b instanceof Long ? TypedValue.of(v) : TypedValue.of((int) v);
        }
        if (this == BitwiseAND) {
            throw ErrorFactory.create(ErrorCategory.CORE, "The operator & needs integer operands.");
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            // Both operands go through their text form, so a double 0.1 becomes exactly 0.1 rather
            // than its binary value.
            BigDecimal x = new BigDecimal(a.toString());
            BigDecimal y = new BigDecimal(b.toString());
            if ((this == DIVIDE || this == MODULUS) && y.signum() == 0) {
                throw ErrorFactory.create(ErrorCategory.CORE, "Divide by zero error encountered.");
            }
            switch (this) {
                case PLUS: return TypedValue.of(x.add(y));
                case MINUS: return TypedValue.of(x.subtract(y));
                case MULTIPLY: return TypedValue.of(x.multiply(y));
                // Rounded to 16 significant digits: 1 / 3 gives 0.3333333333333333.
                case DIVIDE: return TypedValue.of(x.divide(y, MathContext.DECIMAL64));
                default: return TypedValue.of(x.remainder(y));
            }
        }
        // Double arithmetic raises no divide-by-zero error: 1.0 / 0 gives Infinity.
        double x = a.doubleValue();
        double y = b.doubleValue();
        switch (this) {
            case PLUS: return TypedValue.of(x + y);
            case MINUS: return TypedValue.of(x - y);
            case MULTIPLY: return TypedValue.of(x * y);
            case DIVIDE: return TypedValue.of(x / y);
            default: return TypedValue.of(x % y);
        }
    }

    private static boolean isIntegral(Number n) {
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte;
    }

    private static Number toNumber(Object v) {
        if (v instanceof Number) {
            return (Number) v;
        } else if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        String s = v.toString().trim();
        try {
            // Only a plain run of digits, after trimming, becomes a Long; "12.5" and "1e3" become
            // BigDecimals. Digits too long for a long throw NumberFormatException and so raise the
            // conversion error.
            return s.matches("[+-]?\\d+") ? Long.valueOf(s) : new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw ErrorFactory.create(ErrorCategory.CORE, "Cannot convert the value [{0}] to a number.", v);
        }
    }
}
