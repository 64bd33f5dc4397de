package DravoDor;

/**
 * Writes the parts of SQL text: column lists and table names, each name in brackets; made with an
 * owner, it is an INSERT of values (ColumnBinding) into a table.
 */
public final class SqlBuilder {
    private static final SqlBuilder INSTANCE = new SqlBuilder(null);

    private DataSource table;
    private ExpressionList values = new ExpressionList();

    public SqlBuilder(ParentNode owner) {
    }

    public void setTable(DataSource table) {
        this.table = table;
    }

    public void setValues(ExpressionList values) {
        this.values = values;
    }

    /** The INSERT: INSERT INTO [table] ([column], ...) VALUES (@p1, ...), each value a parameter. */
    public String toSql() {
        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();
        for (Object v : this.values) {
            ColumnBinding b = (ColumnBinding) v;
            names.append(names.length() > 0 ? ", " : "").append(quote(b.getColumn()));
            values.append(values.length() > 0 ? ", " : "").append(b.getValue().getParameter());
        }
        return "INSERT INTO " + quote(this.table) + " (" + names + ") VALUES (" + values + ")";
    }

    public static SqlBuilder getInstance() {
        return INSTANCE;
    }

    /** The names of the columns (ColumnExpr), comma-separated, e.g. [a], [b]. */
    public String formatColumns(ExpressionList columns) {
        StringBuilder sb = new StringBuilder();
        for (Object c : columns) {
            sb.append(sb.length() > 0 ? ", " : "").append(quote(((ColumnExpr) c).getName()));
        }
        return sb.toString();
    }

    /** The table's dotted name, each part in brackets. */
    public String quote(DataSource table) {
        return table.getQualifiedName();
    }

    static String quote(String name) {
        return "[" + name.replace("]", "]]") + "]";
    }
}
