package DravoDor;

/**
 * A filter over the metadata rows of one kind. The base gives the rows back unchanged;
 * ColumnRowFilter reworks the column rows.
 */
public class MetadataRowFilter {
    protected MetadataRowKind kind;

    protected <T> MetadataRowList<T> filter(MetadataRowList<T> metadataRows) throws Exception {
        return metadataRows;
    }
}
