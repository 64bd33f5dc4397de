/*
 * Builds a CREATE TABLE statement from a table, a column list and optional options set through
 * setters, then assembled by toSql. The table must be set before toSql, since it supplies the
 * qualified name and the error text, and each column must be a ColumnDefinition.
 */
package DravoDor;

/**
 * Writes a CREATE TABLE statement: the table, its columns (ColumnDefinition) with type, size and
 * scale, key and nullability, and its options.
 */
public class CreateTableBuilder {
    private TableOptions options;
    private DataSource table;
    private ExpressionList columns = new ExpressionList();

    private CreateTableBuilder() {
    }

    public static CreateTableBuilder newInstance() {
        return new CreateTableBuilder();
    }

    public void setOptions(TableOptions options) {
        this.options = options;
    }

    public void setTable(DataSource table) {
        this.table = table;
    }

    public void setColumns(ExpressionList columns) {
        this.columns = columns;
    }

    public String toSql() {
        // An empty column list is refused, and the error names the table.
        if (this.columns.isEmpty()) {
            throw ErrorFactory.create(ErrorCategory.STMT, "The table '{0}' has no columns to be created with.", this.table.getTableName());
        }
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(this.table.getQualifiedName()).append(" (");
        for (int i = 0; i < this.columns.size(); i++) {
            ColumnDefinition c = (ColumnDefinition) this.columns.get(i);
            sb.append(i > 0 ? ", " : "").append(SqlBuilder.quote(c.name)).append(' ').append(c.dataType);
            // The size is left out when it is empty or "0", and the scale is added only when it is
            // non-empty and not "0": size 10 with scale 2 gives (10, 2), size 10 with scale 0
            // gives (10), and a scale with no size is dropped.
            if (!StringUtils.isEmpty(c.columnSize) && !"0".equals(c.columnSize)) {
                sb.append('(').append(c.columnSize).append(StringUtils.isEmpty(c.scale) || "0".equals(c.scale) ? "" : ", " + c.scale).append(')');
            }
            sb.append(c.isKey ? " PRIMARY KEY" : "").append(c.isNullable ? "" : " NOT NULL");
        }
        sb.append(')');
        // Options text goes after the closing parenthesis only when it is non-empty.
        if (this.options != null && !StringUtils.isEmpty(this.options.getText())) {
            sb.append(' ').append(this.options.getText());
        }
        return sb.toString();
    }
}
