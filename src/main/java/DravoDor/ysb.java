package DravoDor;

/**
 * A filter over the metadata rows of one kind (b). The base gives the rows back unchanged;
 * ColumnRowFilter reworks the column rows.
 */
public class ysb {
    protected xmb b;

    protected <T> crb<T> a(crb<T> metadataRows) throws Exception {
        return metadataRows;
    }
}
