/*
 * Describes a column whose base table, base name, type name, case sensitivity and searchability
 * are stored here, while every other attribute goes to the Column constructor. The overrides
 * return these stored values, except getTypeName, which falls back to the superclass when no type
 * name was given.
 */
package DravoDor;

import java.util.List;

/**
 * A column built anew from another's parts, as a result gives it out (FilteredColumnSource: a key
 * column no longer marked as key).
 */
public class DerivedColumn extends Column {
    private final String baseTable;
    private final String baseName;
    private final String typeName;
    private final boolean caseSensitive;
    private final boolean searchable;

    public DerivedColumn(String catalog, String schema, String table, String baseTable, String baseName, String name,
            String label, int dataType, String typeName, int length, int precision, int scale, int nullable,
            String description, String defaultValue, boolean readOnly, boolean key, boolean hidden,
            boolean autoIncrement, boolean caseSensitive, boolean searchable, List extras) {
        // The nullable code becomes a boolean: only ResultSetMetaData.columnNoNulls makes the
        // column non-nullable, so columnNullableUnknown counts as nullable. The index argument is
        // always 0 here.
        super(0, catalog, schema, table, name, dataType, 0, length, precision, scale, false, false, hidden,
                nullable != java.sql.ResultSetMetaData.columnNoNulls, readOnly, key, autoIncrement, description, null,
                extras);
        // The label is set after construction because the Column constructor call takes no label.
        setLabel(label);
        this.baseTable = baseTable;
        this.baseName = baseName;
        this.typeName = typeName;
        this.caseSensitive = caseSensitive;
        this.searchable = searchable;
    }

    @Override
    public String getBaseTable() {
        return this.baseTable;
    }

    @Override
    public String getBaseName() {
        return this.baseName;
    }

    @Override
    public String getTypeName() {
        // A null type name defers to Column's own type name.
        return this.typeName == null ? super.getTypeName() : this.typeName;
    }

    @Override
    public boolean isCaseSensitive() {
        return this.caseSensitive;
    }

    @Override
    public boolean isSearchable() {
        return this.searchable;
    }
}
