package DravoDor;

import java.sql.JDBCType;
import java.util.ArrayList;
import java.util.List;

/**
 * A column of a table, a result or a procedure: its place, names, java.sql.Types code, size and
 * flags, and further properties as name and value pairs.
 */
public class Column {
    private final int ordinal;
    private final String catalog;
    private final String schema;
    private final String table;
    private final String name;
    private final int dataType;
    private final int priority;
    private final int length;
    private final int precision;
    private final int scale;
    private final boolean generated;
    private final boolean ownedByDB;
    private final boolean hidden;
    private final boolean nullable;
    private final boolean readOnly;
    private final boolean key;
    private final boolean autoIncrement;
    private final String description;
    private final String references;
    private final List properties;
    private String label;

    public Column(int ordinal, String catalog, String schema, String table, String name, int dataType,
            int priority, int length, int precision, int scale, boolean generated, boolean ownedByDB,
            boolean hidden, boolean nullable, boolean readOnly, boolean key, boolean autoIncrement,
            String description, String references, List properties) {
        this.ordinal = ordinal;
        this.catalog = catalog;
        this.schema = schema;
        this.table = table;
        this.name = name;
        this.dataType = dataType;
        this.priority = priority;
        this.length = length;
        this.precision = precision;
        this.scale = scale;
        this.generated = generated;
        this.ownedByDB = ownedByDB;
        this.hidden = hidden;
        this.nullable = nullable;
        this.readOnly = readOnly;
        this.key = key;
        this.autoIncrement = autoIncrement;
        this.description = description;
        this.references = references;
        this.properties = properties == null ? new ArrayList() : properties;
    }

    public Column(String name, int dataType, int length) {
        this(0, null, null, null, name, dataType, 0, length, length, 0, false, false, false, true, false,
                false, false, null, null, null);
    }

    public Column(String name, int dataType) {
        this(name, dataType, 0);
    }

    /** A text column of the name, read under the label. */
    public Column(String name, String label) {
        this(name, java.sql.Types.VARCHAR, 2000);
        this.label = label;
    }

    /** A copy of the column with the java.sql.Types code given, its label kept. */
    public static Column adjusted(Column c, int dataType) {
        return new Column(dataType, c);
    }

    /** Sets the label a column is read under. */
    protected void setLabel(String label) {
        this.label = label;
    }

    protected Column(int dataType, Column c) {
        this(c.ordinal, c.catalog, c.schema, c.table, c.name, dataType, c.priority, c.length, c.precision, c.scale,
                c.generated, c.ownedByDB, c.hidden, c.nullable, c.readOnly, c.key, c.autoIncrement, c.description,
                c.references, c.properties);
        this.label = c.label;
    }

    public int getOrdinal() {
        return this.ordinal;
    }

    public String getCatalog() {
        return this.catalog;
    }

    public String getSchema() {
        return this.schema;
    }

    public String getTable() {
        return this.table;
    }

    public String getName() {
        return this.name;
    }

    public String getLabel() {
        return this.label == null ? this.name : this.label;
    }

    public String getCatalogName() {
        return this.catalog;
    }

    public String getSchemaName() {
        return this.schema;
    }

    public String getTableName() {
        return this.table;
    }

    /** The table's name: a column read from a script table carries no other alias. */
    public String getTableAlias() {
        return this.table;
    }

    public String getColumnName() {
        return this.name;
    }

    /** The name it is shown with: its label. */
    public String getAlias() {
        return getLabel();
    }

    /** The subtype of its type: its scale. */
    public int getSubType() {
        return this.scale;
    }

    /** The table the value comes from: a script table's column is its own. */
    public String getBaseTable() {
        return this.table;
    }

    public String getBaseName() {
        return this.name;
    }

    /** java.sql.ResultSetMetaData's columnNullable or columnNoNulls. */
    public int getNullable() {
        return this.nullable ? java.sql.ResultSetMetaData.columnNullable : java.sql.ResultSetMetaData.columnNoNulls;
    }

    /** The default its script declares (property "default"), or null. */
    public String getDefaultValue() {
        return getProperty("default");
    }

    public String getColumnLabel() {
        return getLabel();
    }

    /** Whether text values of the column compare by case: true for character types. */
    public boolean isCaseSensitive() {
        switch (this.dataType) {
            case java.sql.Types.CHAR: case java.sql.Types.VARCHAR: case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.NCHAR: case java.sql.Types.NVARCHAR: case java.sql.Types.LONGNVARCHAR:
            case java.sql.Types.CLOB: case java.sql.Types.NCLOB:
                return true;
            default:
                return false;
        }
    }

    /** Every column can stand in a WHERE: the engine filters what the source does not. */
    public boolean isSearchable() {
        return true;
    }

    public boolean isWritable() {
        return !this.readOnly;
    }

    public boolean isDefinitelyWritable() {
        return !this.readOnly;
    }

    /** The java.sql.Types code. */
    public int getDataType() {
        return this.dataType;
    }

    public String getTypeName() {
        try {
            return JDBCType.valueOf(this.dataType).getName();
        } catch (IllegalArgumentException e) {
            return "VARCHAR";
        }
    }

    /** The name of its type, as getTypeName. */
    public String getDataTypeName() {
        return getTypeName();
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

    public boolean isHidden() {
        return this.hidden;
    }

    public boolean isNullable() {
        return this.nullable;
    }

    public boolean isReadOnly() {
        return this.readOnly;
    }

    public boolean isKey() {
        return this.key;
    }

    /** The java.sql.Types code. */
    public int getType() {
        return this.dataType;
    }

    /** Its digits: the precision. */
    public int getDecimals() {
        return this.precision;
    }

    public boolean isPrimaryKey() {
        return this.key;
    }

    public boolean isAutoIncrement() {
        return this.autoIncrement;
    }

    public String getDescription() {
        return this.description;
    }

    /** The value of the named property, ignoring case, or null. */
    public String getProperty(String name) {
        for (int i = 0; i + 1 < this.properties.size(); i += 2) {
            if (StringUtils.equalsIgnoreCase((String) this.properties.get(i), name)) {
                return (String) this.properties.get(i + 1);
            }
        }
        return null;
    }

    /** The value of the named property, as getProperty. */
    public String getString(String name) {
        return getProperty(name);
    }

    /** The default precision of its type name, as MetaUtils.getTypePriority gives it. */
    public int getTypePriority() {
        return this.priority;
    }

    public boolean isDBGenerated() {
        return this.generated;
    }

    /** Whether the data source owns the value: it fills it in itself. */
    public boolean isOwnedByDB() {
        return this.ownedByDB;
    }

    /** The column it refers to, when it is a foreign key. */
    public String getReferences() {
        return this.references;
    }

    /** Its further properties, names and values alternating. */
    public List getExtendedProperties() {
        return this.properties;
    }
}
