/*
 * Row key whose equality and hash follow the comparison rules of the given settings.
 */
package DravoDor;

class RowValueKey extends ValueBase {
    public static String ROW_VALUE = "ROWVALUE";

    private Context settings;

    public RowValueKey(String tableName, ColumnSpec col, Context settings) {
        super(tableName, col);
        this.settings = settings;
    }

    public RowValueKey(Context settings) {
        this("", null, settings);
    }

    @Override
    public void setIndex(int index) {
        // Forwards the index to the delegate when one exists instead of storing it here.
        if (getDelegate() != null)
            getDelegate().setIndex(index);
        else
            super.setIndex(index);
    }

    @Override
    public boolean equals(Object obj) {
        // Casts the argument to Cell, so a non-Cell argument throws ClassCastException; keys are
        // equal when compareValues returns 0.
        return compareValues((Cell) obj, settings) == 0;
    }

    @Override
    public int hashCode() {
        if (!settings.isCaseInsensitive())
            return super.hashCode();

        // The case-insensitive hash lowercases string values and skips null cells, so "ABC" and
        // "abc" hash alike; other values use their own hashCode.
        int hc = 1;
        for (Object v : this) {
            if (v == null)
                continue;

            Object k = ((Cell) v).getValue();
            if (k instanceof String)
                k = ((String) k).toLowerCase();

            hc = 31 * hc + (k == null ? 0 : k.hashCode());
        }
        return hc;
    }
}
