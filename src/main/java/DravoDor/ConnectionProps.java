package DravoDor;

/**
 * The connection as the program's parts see it: its connection properties and its log.
 */
public interface ConnectionProps {
    /** The connection property of the name, ignoring case, or null. */
    String getProperty(String name);

    Logger getLogger();

    default String getDefaultCatalog() {
        return StringUtils.defaultIfEmpty(getProperty("Catalog"), "API");
    }

    default String getDefaultSchema() {
        return StringUtils.defaultIfEmpty(getProperty("Schema"), "API");
    }
}
