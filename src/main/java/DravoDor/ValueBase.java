package DravoDor;

import java.util.ArrayList;

/**
 * A composite value: a list of cells under a name, itself a cell (the one at its index). Two of them
 * compare cell by cell; a cell that is a SortCell carries its direction and where NULL sorts.
 */
public class ValueBase extends ArrayList<Cell> implements Cell, SortKey<ValueBase> {
    private final String name;
    private final ColumnSpec spec;
    private ValueBase delegate;
    private int index;

    public ValueBase(String name, ColumnSpec spec) {
        this.name = name;
        this.spec = spec;
    }

    public String getName() {
        return this.name;
    }

    public ColumnSpec getSpec() {
        return this.spec;
    }

    /** The value this one stands for, or null. */
    public ValueBase getDelegate() {
        return this.delegate;
    }

    public void setDelegate(ValueBase delegate) {
        this.delegate = delegate;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /** Makes the value ready to be read for a session: it starts at its first cell. */
    public void initialize(Context session) throws Exception {
        this.index = 0;
    }

    /** The row a statement reads from the value: the value itself. */
    public Cell fetch(StatementHandle statement) throws Exception {
        return this;
    }

    /** The type of each of its cells: its own spec. */
    public ColumnSpec[] getColumnSpecs() {
        ColumnSpec[] specs = new ColumnSpec[size()];
        java.util.Arrays.fill(specs, this.spec);
        return specs;
    }

    /** A value held in memory has nothing to release. */
    public void close() throws Exception {
    }

    /** A plain value carries no description. */
    public String getDescription() {
        return null;
    }

    /** The java.sql.Types code of a value of no declared type: text. */
    public int getDefaultType() {
        return java.sql.Types.VARCHAR;
    }

    @Override
    public Object getValue() {
        return this.index < size() ? get(this.index).getValue() : null;
    }

    public int compareValues(Cell other, Context context) {
        ValueBase o = (ValueBase) other;
        ValueConverter converter = new ValueConverter();
        for (int i = 0; i < size() && i < o.size(); i++) {
            Object a = get(i).getValue();
            Object b = o.get(i).getValue();
            SortCell order = get(i) instanceof SortCell ? (SortCell) get(i) : null;
            int c;
            if (a == null || b == null) {
                c = a == b ? 0 : (a == null) == (order != null && order.isNullsFirst()) ? -1 : 1;
                if (c != 0) {
                    return c;
                }
                continue;
            }
            c = context != null && context.isCaseInsensitive() && a instanceof String && b instanceof String
                    ? ((String) a).compareToIgnoreCase((String) b) : BinaryExpression.compare(a, b, converter);
            if (c != 0) {
                return order != null && order.isDescending() ? -c : c;
            }
        }
        return Integer.compare(size(), o.size());
    }

    @Override
    public int compareWith(ValueBase other, Context context) {
        return compareValues(other, context);
    }

    /** A value with its order: descending or not, NULL first or last (by default first ascending, last descending). */
    public static class SortCell implements Cell {
        private final Object value;
        private final boolean descending;
        private final boolean nullsFirst;

        public SortCell(Object value, boolean descending, Boolean nullsFirst) {
            this.value = value;
            this.descending = descending;
            this.nullsFirst = nullsFirst == null ? !descending : nullsFirst;
        }

        @Override
        public Object getValue() {
            return this.value;
        }

        public boolean isDescending() {
            return this.descending;
        }

        public boolean isNullsFirst() {
            return this.nullsFirst;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Cell && java.util.Objects.equals(this.value, ((Cell) o).getValue());
        }

        @Override
        public int hashCode() {
            return this.value == null ? 0 : this.value.hashCode();
        }
    }
}
