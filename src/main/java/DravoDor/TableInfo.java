/*
 * Holds the metadata of one table or view in final fields set once by the constructor; getProperty
 * looks a key up in the property list through MetaProperties.
 */
package DravoDor;

import java.util.List;

/**
 * A table or view: catalog, schema, name, type (TABLE or VIEW), descriptions, whether hidden, and
 * further properties as name and value pairs.
 */
public class TableInfo {
    private final String catalog;
    private final String schema;
    private final String name;
    private final String type;
    private final String shortDescription;
    private final String description;
    private final boolean hidden;
    /**
     * Raw list of name and value pairs, read only through MetaProperties.get in getProperty.
     */
    private final List properties;

    public TableInfo(String catalog, String schema, String name, String type, String shortDescription,
            String description, boolean hidden, List properties) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.type = type;
        this.shortDescription = shortDescription;
        this.description = description;
        this.hidden = hidden;
        this.properties = properties;
    }

    public String getCatalog() {
        return this.catalog;
    }

    public String getSchema() {
        return this.schema;
    }

    public String getName() {
        return this.name;
    }

    public String getType() {
        return this.type;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * Whether the table is hidden; this class only stores the flag given to the constructor.
     */
    public boolean isHidden() {
        return this.hidden;
    }

    /**
     * Returns whatever MetaProperties.get finds for the key in the list.
     */
    public String getProperty(String key) {
        return MetaProperties.get(this.properties, key);
    }
}
