/*
 * Maps a java.sql.Types code to an Edm type name, and then to a coarse kind of value. typeKind is
 * built on typeName, so a new case in the switch changes both results. Any code not listed, such
 * as CHAR or VARCHAR, falls to Edm.String and the kind "string".
 */
package DravoDor;

import java.sql.Types;

/**
 * The Edm type of a SQL type, and the kind of value it holds.
 */
public final class DataTypeNames {
    /**
     * The private constructor keeps the class to its static methods.
     */
    private DataTypeNames() {
    }

    public static String typeName(int dataType) {
        switch (dataType) {
        case Types.BIT:
        case Types.BOOLEAN:
            return "Edm.Boolean";
        case Types.TINYINT:
            return "Edm.Byte";
        case Types.SMALLINT:
            return "Edm.Int16";
        case Types.INTEGER:
            return "Edm.Int32";
        case Types.BIGINT:
            return "Edm.Int64";
        case Types.REAL:
            return "Edm.Single";
        case Types.FLOAT:
        case Types.DOUBLE:
            return "Edm.Double";
        case Types.DECIMAL:
        case Types.NUMERIC:
            return "Edm.Decimal";
        case Types.DATE:
            return "Edm.Date";
        case Types.TIME:
            return "Edm.TimeOfDay";
        case Types.TIMESTAMP:
            return "Edm.DateTime";
        case Types.TIMESTAMP_WITH_TIMEZONE:
            return "Edm.DateTimeOffset";
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            return "Edm.Binary";
        // Every code that is not listed, including character and large-object types, lands here.
        default:
            return "Edm.String";
        }
    }

    /** string, number, boolean, datetime or binary. */
    public static String typeKind(int dataType) {
        // The kind comes from the name, not from the code, so BIT and BOOLEAN both reach "boolean"
        // through Edm.Boolean.
        String name = typeName(dataType);
        if (name.equals("Edm.Boolean")) {
            return "boolean";
        }
        // The prefix "Edm.Int" covers Int16, Int32 and Int64; Byte, Single, Double and Decimal are
        // named one by one.
        if (name.startsWith("Edm.Int") || name.equals("Edm.Byte") || name.equals("Edm.Single") || name.equals("Edm.Double")
                || name.equals("Edm.Decimal")) {
            return "number";
        }
        // The prefix "Edm.Date" covers Edm.Date, Edm.DateTime and Edm.DateTimeOffset, so TIMESTAMP
        // and TIMESTAMP_WITH_TIMEZONE give "datetime".
        if (name.startsWith("Edm.Date") || name.equals("Edm.TimeOfDay")) {
            return "datetime";
        }
        return name.equals("Edm.Binary") ? "binary" : "string";
    }
}
