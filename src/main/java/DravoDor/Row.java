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
    private java.util.List<Row> group;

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

    /** The index of the column of the table (its alias), ignoring case, or -1; any table when null. */
    public int indexOf(String table, String name) {
        for (int i = 0; i < this.columns.length; i++) {
            if (this.columns[i].getName().equalsIgnoreCase(name)
                    && (table == null || table.equalsIgnoreCase(this.columns[i].getTable()))) {
                return i;
            }
        }
        return -1;
    }

    /** The value of the named column. */
    public Object getValue(String name) {
        return getValue(null, name);
    }

    /** The value of the named column of the table (its alias); of any table when null. */
    public Object getValue(String table, String name) {
        int i = indexOf(table, name);
        if (i < 0) {
            throw ErrorFactory.create(ErrorCategory.CORE, "Invalid column name '{0}'.", table == null ? name : table + "." + name);
        }
        return this.values[i];
    }

    /** The type of the named column. */
    public ValueType getType(String name) {
        int i = indexOf(name);
        return i < 0 ? ValueType.STRING : new ValueType(this.columns[i].getDataType());
    }

    public Column[] getColumns() {
        return this.columns;
    }

    public Object[] getValues() {
        return this.values;
    }

    /** The rows of its group, when it stands for a group; else null. */
    public java.util.List<Row> getGroup() {
        return this.group;
    }

    public void setGroup(java.util.List<Row> group) {
        this.group = group;
    }
}
