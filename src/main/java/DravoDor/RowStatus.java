package DravoDor;

/**
 * The state of a column of a row that holds no value: DEFAULT, the column's default.
 */
public enum RowStatus implements Cell {
    DEFAULT;

    /** A status holds no value. */
    @Override
    public Object getValue() {
        return null;
    }
}
