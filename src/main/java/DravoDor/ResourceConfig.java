package DravoDor;

/**
 * A script found for a name: its entry and its parsed form.
 */
public class ResourceConfig {
    public final ScriptEntry entry;
    public final ScriptConfig config;

    ResourceConfig(ScriptEntry entry, ScriptConfig config) {
        this.entry = entry;
        this.config = config;
    }

    /** The script as the resource of the name. */
    public ResourceInfo getResource(String name) {
        java.util.List<PropertyBag> rows = this.config.header.getParameters();
        return new ResourceInfo(name, rows.isEmpty() ? ParameterFactory.create() : rows.get(0));
    }
}
