package DravoDor;

import java.util.List;

/**
 * A catalog, with further properties as name and value pairs.
 */
public class CatalogInfo {
    private final String name;
    private final List properties;

    public CatalogInfo(String name, List properties) {
        this.name = name;
        this.properties = properties;
    }

    public String getName() {
        return this.name;
    }

    public String getProperty(String key) {
        return MetaProperties.get(this.properties, key);
    }
}
