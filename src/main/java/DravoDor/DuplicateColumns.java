package DravoDor;

/**
 * The rework of a list of column rows (ColumnRowFilter): a name that comes again, ignoring case,
 * is dropped, as ColumnIndex refuses it; the first keeps its place.
 */
public final class DuplicateColumns {
    private DuplicateColumns() {
    }

    static void remove(MetadataRowList<SelectItem> columns) throws AdoException {
        ColumnIndex index = new ColumnIndex(null, null);
        columns.removeIf(c -> !index.addColumnRef(c));
    }
}
