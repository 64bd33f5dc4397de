/*
 * Subclasses implement execute and reach the server catalog through getCatalog, which builds a new
 * catalog from the owner's connection on each call.
 */
package DravoDor;

/**
 * An INFORMATION_SCHEMA table answered from the server catalog.
 */
public abstract class MetadataQuery {
    protected final MetadataNode owner;
    protected final Column[] restrictions;

    protected MetadataQuery(MetadataNode owner, Column[] restrictions) {
        this.owner = owner;
        this.restrictions = restrictions;
    }

    protected ServerCatalog getCatalog() throws Exception {
        return this.owner.getCatalog();
    }

    public abstract EngineResult execute() throws Exception;
}
