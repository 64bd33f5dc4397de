package DravoDor;

/**
 * Names of connection properties read through getProperty / getFlag.
 */
public final class ConnectionKey {
    /** Names the property the schema is read from. */
    public static final String SchemaProperty = "SchemaProperty";
    /** Names the property the catalog is read from. */
    public static final String CatalogProperty = "CatalogProperty";
    public static final String SupportsMultipleSchemas = "SupportsMultipleSchemas";
    public static final String SupportsMultipleCatalogs = "SupportsMultipleCatalogs";

    private ConnectionKey() {
    }
}
