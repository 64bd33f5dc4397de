/*
 * Maps a Java value to the type descriptor the engine uses for it. The common types share constant
 * instances, while date/time kinds and binary values get a new instance per call.
 */
package DravoDor;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * The type of a value: its java.sql.Types code, with size, precision and scale where they apply.
 */
public class ValueType {
    /**
     * The constants are single shared instances whose size, precision and scale fields are public
     * and writable, so any change to them is seen by every holder.
     */
    public static final ValueType NULL = new ValueType(Types.NULL);
    public static final ValueType BOOLEAN = new ValueType(Types.BOOLEAN);
    public static final ValueType STRING = new ValueType(Types.VARCHAR);
    public static final ValueType INTEGER = new ValueType(Types.INTEGER);
    public static final ValueType BIGINT = new ValueType(Types.BIGINT);
    public static final ValueType DOUBLE = new ValueType(Types.DOUBLE);
    public static final ValueType DECIMAL = new ValueType(Types.DECIMAL);

    public final int sqlType;
    public int size;
    public int precision;
    public int scale;

    public ValueType(int sqlType) {
        this.sqlType = sqlType;
    }

    /** The type of a Java value as the engine holds it. */
    public static ValueType of(Object value) {
        if (value == null) {
            return NULL;
        } else if (value instanceof Boolean) {
            return BOOLEAN;
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return INTEGER;
        } else if (value instanceof Long) {
            return BIGINT;
        } else if (value instanceof Double || value instanceof Float) {
            return DOUBLE;
        } else if (value instanceof BigDecimal) {
            return DECIMAL;
        } else if (value instanceof Clock) {
            // Clock kind 1 maps to DATE, kind 2 to TIME, and any other kind to TIMESTAMP.
            int kind = ((Clock) value).getKind();
            return new ValueType(kind == 1 ? Types.DATE : kind == 2 ? Types.TIME : Types.TIMESTAMP);
        } else if (value instanceof byte[]) {
            return new ValueType(Types.VARBINARY);
        }
        // Any other class, such as String or Character, is typed as VARCHAR text.
        return STRING;
    }
}
