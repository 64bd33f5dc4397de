/*
 * Describes one procedure or function in final fields set by the constructors and read back by
 * getters. The shorter constructor passes false for hidden to the full one, and getProperty reads
 * further values from the stored pair list through MetaProperties.
 */
package DravoDor;

import java.util.List;

/**
 * A procedure or function: catalog, schema, name, type (PROCEDURE or FUNCTION), whether hidden,
 * description, and further properties as name and value pairs.
 */
public class ProcedureInfo {
    private final String catalog;
    private final String schema;
    private final String name;
    private final String type;
    private final boolean hidden;
    private final String description;
    private final List properties;

    public ProcedureInfo(String catalog, String schema, String name, String type, boolean hidden,
            String description, List properties) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.type = type;
        this.hidden = hidden;
        this.description = description;
        this.properties = properties;
    }

    /**
     * For a procedure that is listed rather than hidden.
     */
    public ProcedureInfo(String catalog, String schema, String name, String type, String description, List properties) {
        this(catalog, schema, name, type, false, description, properties);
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

    public boolean isHidden() {
        return this.hidden;
    }

    public String getDescription() {
        return this.description;
    }

    /**
     * The same lookup as ProcedureColumn.getProperty, over this procedure's own pairs.
     */
    public String getProperty(String key) {
        return MetaProperties.get(this.properties, key);
    }
}
