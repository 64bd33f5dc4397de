package DravoDor;

/**
 * What a statement's table metadata describes.
 */
public enum MetadataKind {
    None, Table, Procedure
}
