package DravoDor;

/**
 * The kind of metadata rows a MetadataRowFilter is given: only COLUMNS is named by the code.
 */
public enum MetadataRowKind {
    COLUMNS
}
