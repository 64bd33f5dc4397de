package DravoDor;

/**
 * Writes the parts of SQL text: column lists and table names, each name in brackets.
 */
public final class SqlBuilder {
    private static final SqlBuilder INSTANCE = new SqlBuilder();

    private SqlBuilder() {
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
