/*
 * Turns a java.sql.Types code into MySQL column type text. format adds a length to text and binary
 * types and a precision and scale to decimals, and leaves other types bare. formatType gives the
 * bare name plus a display length and decimals through an array. columnType calls format, and
 * treats a null size flag as "with sizes". All three take their names from the one private name
 * switch.
 */
package DravoDor;

import java.sql.Types;

/**
 * The MySQL text of a column type, such as varchar(50), int(11) or decimal(10,2).
 */
public final class TypeFormatter {
    private TypeFormatter() {
    }

    /** The type name; with sizes, its length (text) or precision and scale (decimals). */
    public static String format(int sqlType, int length, int precision, int scale, boolean withSize) {
        String name = name(sqlType);
        if (!withSize) {
            return name;
        }
        // Only these codes get a size. Every other type returns the bare name, so a length passed
        // with, for example, INTEGER is dropped.
        switch (sqlType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.BINARY:
            case Types.VARBINARY:
                // The length goes on the mapped name, so VARCHAR with length 50 gives varchar(50),
                // BINARY with 16 gives varbinary(16), and NVARCHAR with 40 gives varchar(40)
                // through the default name.
                return name + "(" + length + ")";
            case Types.DECIMAL:
            case Types.NUMERIC:
                // Precision 10 and scale 2 give decimal(10,2). The scale is written even when it
                // is 0, as decimal(10,0).
                return name + "(" + precision + "," + scale + ")";
            default:
                return name;
        }
    }

    /** The type name; out[0] and out[1] get its display length and decimals. */
    public static String formatType(int sqlType, int[] out) {
        // INTEGER gets display length 11 and BIGINT gets 20. All other types get 0, and the
        // decimals slot is always 0.
        out[0] = sqlType == Types.INTEGER ? 11 : sqlType == Types.BIGINT ? 20 : 0;
        out[1] = 0;
        return name(sqlType);
    }

    /** The type of a column in DDL. */
    public static String columnType(int sqlType, int length, int decimals, int scale, Boolean withSize) {
        // A null flag counts as true, so sizes are shown unless the caller passes false.
        return format(sqlType, length, decimals, scale, withSize == null || withSize);
    }

    private static String name(int sqlType) {
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return "bit";
            case Types.TINYINT:
                return "tinyint";
            case Types.SMALLINT:
                return "smallint";
            case Types.INTEGER:
                return "int";
            case Types.BIGINT:
                return "bigint";
            case Types.REAL:
            case Types.FLOAT:
                return "float";
            case Types.DOUBLE:
                return "double";
            case Types.DECIMAL:
            case Types.NUMERIC:
                return "decimal";
            case Types.DATE:
                return "date";
            case Types.TIME:
                return "time";
            case Types.TIMESTAMP:
                return "datetime";
            case Types.BINARY:
            case Types.VARBINARY:
                return "varbinary";
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return "longblob";
            case Types.LONGVARCHAR:
            case Types.CLOB:
                return "longtext";
            case Types.CHAR:
            case Types.NCHAR:
                return "char";
            // Codes not listed, such as NVARCHAR or OTHER, fall back to varchar.
            default:
                return "varchar";
        }
    }
}
