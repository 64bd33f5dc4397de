package DravoDor;

/**
 * The kind of metadata rows a MetadataRowFilter is given.
 */
public enum MetadataRowKind {
    COLUMNS
}
