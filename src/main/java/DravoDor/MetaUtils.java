package DravoDor;

import java.sql.Types;

/**
 * Metadata helpers.
 */
public final class MetaUtils {
    private MetaUtils() {
    }

    /** The java.sql.Types code of a script data type name; unknown names are text. */
    public static int getTypeId(String typeName) {
        switch (StringUtils.defaultIfEmpty(typeName, "string").toLowerCase()) {
            case "int":
            case "integer":
                return Types.INTEGER;
            case "smallint":
                return Types.SMALLINT;
            case "tinyint":
                return Types.TINYINT;
            case "long":
            case "bigint":
                return Types.BIGINT;
            case "double":
            case "float":
                return Types.DOUBLE;
            case "real":
                return Types.REAL;
            case "decimal":
            case "numeric":
                return Types.DECIMAL;
            case "bool":
            case "boolean":
            case "bit":
                return Types.BOOLEAN;
            case "date":
                return Types.DATE;
            case "time":
                return Types.TIME;
            case "datetime":
            case "timestamp":
                return Types.TIMESTAMP;
            case "binary":
            case "varbinary":
                return Types.VARBINARY;
            case "longvarchar":
                return Types.LONGVARCHAR;
            default:
                return Types.VARCHAR;
        }
    }
}
