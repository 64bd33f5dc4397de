package DravoDor;

import java.util.List;

/**
 * A schema of a catalog, with further properties as name and value pairs.
 */
public class SchemaInfo {
    private final String catalog;
    private final String schema;
    private final List properties;

    public SchemaInfo(String catalog, String schema, List properties) {
        this.catalog = catalog;
        this.schema = schema;
        this.properties = properties;
    }

    /** The schema under another catalog and name, with the same properties. */
    public static SchemaInfo withCatalog(SchemaInfo info, String catalog, String schema) {
        return new SchemaInfo(catalog, schema, info.properties);
    }

    public String getCatalog() {
        return this.catalog;
    }

    public String getSchema() {
        return this.schema;
    }
}
