/*
 * Holds one procedure parameter or result column in final fields set once by the constructor and
 * read back by getters. Two getters derive values: getColumnType turns the mode text into a
 * DatabaseMetaData code, and getProperty looks a key up in the pair list through MetaProperties.
 */
package DravoDor;

import java.util.List;

/**
 * A parameter or result column of a procedure: its place, mode (IN, OUT, INOUT, RESULT_COLUMN),
 * the java.sql.DatabaseMetaData column type of that mode, its java.sql.Types type and size, and
 * further properties as name and value pairs (default, values, IsArray ...).
 */
public class ProcedureColumn {
    private final String catalog;
    private final String schema;
    private final String procedureName;
    private final String name;
    private final String mode;
    private final boolean nullable;
    private final boolean required;
    private final boolean caseSensitive;
    private final int sqlType;
    private final String typeName;
    private final int length;
    private final int precision;
    private final int scale;
    private final String description;
    private final int position;
    /**
     * A raw list of name and value pairs, read only through MetaProperties.get in getProperty.
     */
    private final List properties;

    public ProcedureColumn(String catalog, String schema, String procedureName, String name, String mode,
            boolean nullable, boolean required, boolean caseSensitive, int sqlType, String typeName, int length,
            int precision, int scale, String description, int position, List properties) {
        this.catalog = catalog;
        this.schema = schema;
        this.procedureName = procedureName;
        this.name = name;
        this.mode = mode;
        this.nullable = nullable;
        this.required = required;
        this.caseSensitive = caseSensitive;
        this.sqlType = sqlType;
        this.typeName = typeName;
        this.length = length;
        this.precision = precision;
        this.scale = scale;
        this.description = description;
        this.position = position;
        this.properties = properties;
    }

    public String getCatalog() {
        return this.catalog;
    }

    public String getSchema() {
        return this.schema;
    }

    public String getProcedureName() {
        return this.procedureName;
    }

    public String getName() {
        return this.name;
    }

    public String getMode() {
        return this.mode;
    }

    /** The DatabaseMetaData procedure column type: 1 IN, 2 INOUT, 4 OUT, 5 RETURN, 3 a result column. */
    public int getColumnType() {
        // String.valueOf turns a null mode into the text "null", so a null mode reaches the
        // default and gives 3 without throwing; toUpperCase makes the match ignore case, so
        // "inout" gives 2.
        switch (String.valueOf(this.mode).toUpperCase()) {
            case "IN":
                return 1;
            case "INOUT":
                return 2;
            case "OUT":
                return 4;
            case "RETURN":
                return 5;
            // Any other text, RESULT_COLUMN included, counts as a result column.
            default:
                return 3;
        }
    }

    public boolean isNullable() {
        return this.nullable;
    }

    public boolean isRequired() {
        return this.required;
    }

    public int getSqlType() {
        return this.sqlType;
    }

    public String getTypeName() {
        return this.typeName;
    }

    public int getLength() {
        return this.length;
    }

    public int getPrecision() {
        return this.precision;
    }

    public int getScale() {
        return this.scale;
    }

    public String getDescription() {
        return this.description;
    }

    public int getPosition() {
        return this.position;
    }

    /**
     * How a missing key or a null list is handled is up to MetaProperties.get.
     */
    public String getProperty(String key) {
        return MetaProperties.get(this.properties, key);
    }
}
