package DravoDor;

/**
 * A table named in a statement: catalog, schema and table name.
 */
public class DataSource {
    private final String catalog;
    private final String schema;
    private final String tableName;

    private DataSource(String catalog, String schema, String tableName) {
        this.catalog = catalog;
        this.schema = schema;
        this.tableName = tableName;
    }

    public static Builder builder(String catalog, String schema, String tableName) {
        return new Builder(catalog, schema, tableName);
    }

    public String getCatalog() {
        return this.catalog;
    }

    public String getSchema() {
        return this.schema;
    }

    public String getTableName() {
        return this.tableName;
    }

    /** Builds a DataSource. */
    public static class Builder {
        private final String catalog;
        private final String schema;
        private final String tableName;

        Builder(String catalog, String schema, String tableName) {
            this.catalog = catalog;
            this.schema = schema;
            this.tableName = tableName;
        }

        public DataSource build() {
            return new DataSource(this.catalog, this.schema, this.tableName);
        }
    }
}
