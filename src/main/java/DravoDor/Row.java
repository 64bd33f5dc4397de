package DravoDor;

/**
 * The row an expression is evaluated on: its columns and values, the converter and the
 * evaluation context.
 */
public class Row {
    private final Column[] columns;
    private final Object[] values;
    private final EvalContext context;
    private final ValueConverter converter = new ValueConverter();

    public Row(Column[] columns, Object[] values, EvalContext context) {
        this.columns = columns;
        this.values = values;
        this.context = context;
    }

    /** A row with no columns. */
    public Row(EvalContext context) {
        this(new Column[0], new Object[0], context);
    }

    public ValueConverter getConverter() {
        return this.converter;
    }

    public EvalContext getContext() {
        return this.context;
    }

    /** The index of the named column, ignoring case, or -1. */
    public int indexOf(String name) {
        for (int i = 0; i < this.columns.length; i++) {
            if (this.columns[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The value of the named column. */
    public Object getValue(String name) {
        int i = indexOf(name);
        if (i < 0) {
            throw ErrorFactory.create(ErrorCategory.CORE, "Invalid column name '{0}'.", name);
        }
        return this.values[i];
    }

    /** The type of the named column. */
    public ValueType getType(String name) {
        int i = indexOf(name);
        return i < 0 ? ValueType.STRING : new ValueType(this.columns[i].getDataType());
    }
}
