package DravoDor;

/**
 * A script as a resource: its name and the attributes of its info statement.
 */
public class ResourceInfo {
    private final String name;
    private final PropertyBag attributes;

    ResourceInfo(String name, PropertyBag attributes) {
        this.name = name;
        this.attributes = attributes;
    }

    public String getName() {
        return this.name;
    }

    /** An attribute of the info statement, such as "other:license", or null. */
    public String getAttribute(String key) {
        return this.attributes.getString(key);
    }
}
