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

    /** The default precision (or size) of a type name. */
    public static int getTypePriority(String typeName) {
        switch (getTypeId(typeName)) {
            case Types.BOOLEAN:
                return 1;
            case Types.TINYINT:
                return 3;
            case Types.SMALLINT:
                return 5;
            case Types.INTEGER:
                return 10;
            case Types.BIGINT:
                return 19;
            case Types.REAL:
                return 7;
            case Types.DOUBLE:
                return 15;
            case Types.DECIMAL:
                return 38;
            case Types.DATE:
                return 10;
            case Types.TIME:
                return 8;
            case Types.TIMESTAMP:
                return 23;
            default:
                return 2000;
        }
    }

    /** Whether the name pattern names one procedure: not null and without % or _ wildcards. */
    public static boolean isExactName(String pattern) {
        return pattern != null && pattern.indexOf('%') < 0 && pattern.indexOf('_') < 0;
    }

    /** A procedure parameter or result column. */
    public static ProcedureColumn createParameter(String catalog, String schema, String procedure, String name,
            String mode, boolean nullable, boolean required, boolean caseSensitive, String dataType, String columnSize,
            String scale, String description, int ordinal, java.util.List properties) {
        int sqlType = getTypeId(dataType);
        int size = StringUtils.toInt(columnSize, getTypePriority(dataType));
        return new ProcedureColumn(catalog, schema, procedure, name, mode, nullable, required, caseSensitive, sqlType,
                new Column(null, sqlType).getTypeName(), size, size, StringUtils.toInt(scale, 0), description, ordinal, properties);
    }

    /** The name without its quotes ([], "" or ``), a doubled closing quote standing for one. */
    public static String unquote(String name) {
        if (!Identifiers.isQuoted(name)) {
            return name;
        }
        String close = name.substring(name.length() - 1);
        return name.substring(1, name.length() - 1).replace(close + close, close);
    }

    /**
     * FROM_SCRIPTINFO when the table has a script of its own, in the location folder or among the
     * scripts of the store; else null.
     */
    public static ScriptLocation locateScript(String location, ScriptLibrary store, String table) {
        String file = table + ".rsd";
        return (location != null && new java.io.File(location, file).isFile()) || store.contains(file)
                ? ScriptLocation.FROM_SCRIPTINFO : null;
    }
}
