package DravoDor;

/**
 * The schema namespace and name of an entity type.
 */
public class EntityInfo {
    public String schema;
    public String name;
}
