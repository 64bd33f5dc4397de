package DravoDor;

/**
 * The metadata of the table or procedure a statement works on.
 */
public interface TableMetadata {
    MetadataKind getKind();
}
