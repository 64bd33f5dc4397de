package DravoDor;

/**
 * One column of an index of a table: the index's name, uniqueness, whether it is the primary key,
 * its java.sql.DatabaseMetaData index type, the column's sort order and place in the index.
 */
public class IndexInfoRow {
    private final String catalogName;
    private final String schemaName;
    private final String tableName;
    private final String indexName;
    private final String columnName;
    private final boolean unique;
    private final boolean primaryKey;
    private final int type;
    private final String sortOrder;
    private final int ordinal;
    private final Object extra;

    public IndexInfoRow(String catalogName, String schemaName, String tableName, String indexName, String columnName,
            boolean unique, boolean primaryKey, int type, String sortOrder, int ordinal, Object extra) {
        this.catalogName = catalogName;
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.indexName = indexName;
        this.columnName = columnName;
        this.unique = unique;
        this.primaryKey = primaryKey;
        this.type = type;
        this.sortOrder = sortOrder;
        this.ordinal = ordinal;
        this.extra = extra;
    }

    public String getCatalogName() {
        return this.catalogName;
    }

    public String getSchemaName() {
        return this.schemaName;
    }

    public String getTableName() {
        return this.tableName;
    }

    /** Further information on the index, or null. */
    public Object getExtra() {
        return this.extra;
    }

    public String getIndexName() {
        return this.indexName;
    }

    public String getColumnName() {
        return this.columnName;
    }

    public boolean isUnique() {
        return this.unique;
    }

    public boolean isPrimaryKey() {
        return this.primaryKey;
    }

    public int getType() {
        return this.type;
    }

    public String getSortOrder() {
        return this.sortOrder;
    }

    public int getOrdinal() {
        return this.ordinal;
    }
}
