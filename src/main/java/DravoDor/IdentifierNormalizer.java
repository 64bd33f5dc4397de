package DravoDor;

/**
 * Names the columns of an INSERT as the target table names them (matched ignoring case), in upper
 * case when the connection uses upper-case names.
 */
public class IdentifierNormalizer {
    private final ConnectionImpl connection;
    private Column[] columns;

    public IdentifierNormalizer(ConnectionImpl connection) {
        this.connection = connection;
    }

    /** The target table's columns, whose spelling the names take. */
    public void setColumns(Column[] columns) {
        this.columns = columns;
    }

    /** True when a name changed. */
    public boolean apply(ParserNode statement) {
        StatementNode insert = statement.getInsert();
        if (insert == null) {
            return false;
        }
        boolean changed = false;
        ExpressionList names = new ExpressionList();
        for (Object c : insert.getColumns()) {
            String name = ((ColumnExpr) c).getName();
            String normal = name;
            for (int i = 0; this.columns != null && i < this.columns.length; i++) {
                if (this.columns[i].getName().equalsIgnoreCase(name)) {
                    normal = this.columns[i].getName();
                }
            }
            if (this.connection.usesUpperCaseNames()) {
                normal = normal.toUpperCase();
            }
            changed |= !normal.equals(name);
            names.add(new ColumnExpr(normal));
        }
        insert.setColumns(names);
        return changed;
    }
}
