package DravoDor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.Base64;

/**
 * Converts values between the engine's types: text, numbers, booleans, date-times and bytes.
 */
public class ValueConverter {
    /** The value as the java.sql.Types type, rounded to the scale for decimals; null stays null. */
    public Object convert(Object value, int sqlType, int scale) {
        if (value == null) {
            return null;
        }
        try {
            switch (sqlType) {
                case Types.CHAR:
                case Types.VARCHAR:
                case Types.LONGVARCHAR:
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.LONGNVARCHAR:
                case Types.CLOB:
                    return toText(value);
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                    // An Integer passes through unchanged. Anything else goes through toLongValue,
                    // which cuts off fractions, and is then cast to int.
                    return value instanceof Integer ? value : (int) toLongValue(value);
                case Types.BIGINT:
                    return value instanceof Long ? value : toLongValue(value);
                case Types.REAL:
                case Types.FLOAT:
                case Types.DOUBLE:
                    return value instanceof Double ? value : toDoubleValue(value);
                case Types.DECIMAL:
                case Types.NUMERIC:
                    // Values that are not BigDecimal are parsed from their trimmed text, so "
                    // 12.50 " becomes 12.50.
                    BigDecimal d = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(toText(value).trim());
                    // A positive scale rounds half up: 2.345 at scale 2 gives 2.35. A scale of 0
                    // or below keeps the number as it is.
                    return scale > 0 ? d.setScale(scale, RoundingMode.HALF_UP) : d;
                case Types.BIT:
                case Types.BOOLEAN:
                    return value instanceof Boolean ? value : toBooleanValue(value);
                case Types.DATE:
                case Types.TIME:
                case Types.TIMESTAMP:
                    // Kind codes are DATE 1, TIME 2 and TIMESTAMP 0. A Clock that already has the
                    // wanted kind is returned as is.
                    int kind = sqlType == Types.DATE ? 1 : sqlType == Types.TIME ? 2 : 0;
                    if (value instanceof Clock && ((Clock) value).getKind() == kind) {
                        return value;
                    }
                    // A Clock of another kind is written as full ISO text with nine fraction
                    // digits and parsed again. Its kind is then replaced by the target kind.
                    Clock c = Clock.parse(value instanceof Clock
                            ? ((Clock) value).format("yyyy-MM-dd'T'HH:mm:ss.fffffffff") : toText(value));
                    c.setKind(kind);
                    return c;
                case Types.BINARY:
                case Types.VARBINARY:
                case Types.LONGVARBINARY:
                case Types.BLOB:
                    // Values that are not bytes are encoded as the UTF-8 bytes of their text form.
                    return value instanceof byte[] ? value : toText(value).getBytes(StandardCharsets.UTF_8);
                default:
                    return value;
            }
        } catch (RuntimeException e) {
            // AuthException passes through unchanged. Other runtime failures, such as a
            // NumberFormatException or the ArithmeticException from longValueExact, become a
            // conversion error that names the value and the type.
            if (e instanceof AuthException) {
                throw e;
            }
            throw ErrorFactory.create(ErrorCategory.CORE, "Cannot convert the value [{0}] to the type {1}.", value,
                    new Column(null, sqlType).getTypeName());
        }
    }

    /** The value as text: numbers plainly, bytes in base64, date-times in ISO form. */
    public String toText(Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        } else if (value instanceof byte[]) {
            return Base64.getEncoder().encodeToString((byte[]) value);
        }
        return value.toString();
    }

    /**
     * A null value or unparsable text such as "abc" gives the default.
     */
    public double toDouble(Object value, double defaultValue) {
        try {
            return value == null ? defaultValue : toDoubleValue(value);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public float toFloat(Object value, float defaultValue) {
        return (float) toDouble(value, defaultValue);
    }

    public int toInt(Object value, int defaultValue) {
        try {
            return value == null ? defaultValue : (int) toLongValue(value);
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public boolean toBoolean(Object value, boolean defaultValue) {
        // Only null gives the default. Other values go through toBooleanValue and are not caught.
        return value == null ? defaultValue : toBooleanValue(value);
    }

    private static double toDoubleValue(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return Double.parseDouble(value.toString().trim());
    }

    private static long toLongValue(Object value) {
        // Integral Number types are read directly. Double, Float and BigDecimal go through their
        // text so that the BigDecimal path below handles fractions.
        if (value instanceof Number && !(value instanceof Double || value instanceof Float || value instanceof BigDecimal)) {
            return ((Number) value).longValue();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        // The fraction is truncated toward zero, so "3.9" gives 3 and "-3.9" gives -3.
        // longValueExact throws when the result is outside the long range.
        return new BigDecimal(value.toString().trim()).setScale(0, RoundingMode.DOWN).longValueExact();
    }

    private static boolean toBooleanValue(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            // Any nonzero number is true, so 0.5 gives true and 0 gives false.
            return ((Number) value).doubleValue() != 0;
        }
        return StringUtils.toBoolean(value.toString(), false);
    }
}
