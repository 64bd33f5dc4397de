package DravoDor;

/**
 * A bulk copy into a table: the rows it is given are inserted by one INSERT of a VALUES list, which
 * BatchInsertCommand runs in the connection's batch mode. The column mappings name, for each column
 * of the rows, the table's column it goes to.
 */
public class BulkCopyTable {
    private final DriverConnection connection;
    private DataSource source;
    private Column[] columns = new Column[0];

    public BulkCopyTable(DriverConnection connection) {
        this.connection = connection;
    }

    public void setSource(DataSource source) {
        this.source = source;
    }

    public void setColumnMappings(Column[] columns) {
        this.columns = columns;
    }

    public String getTableName() {
        return this.source.getTableName();
    }

    public Column[] getColumns() {
        return this.columns;
    }

    public int writeRows(RowSetBuilder builder) throws Exception {
        EngineResult rows = builder.getRows();
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(this.source.getQualifiedName()).append(" (");
        for (int i = 0; i < this.columns.length; i++) {
            sql.append(i > 0 ? ", " : "").append(SqlBuilder.quote(this.columns[i].getName()));
        }
        sql.append(") VALUES ");
        ColumnList parameters = new ColumnList();
        int row = 0;
        while (rows.next()) {
            sql.append(row > 0 ? ", (" : "(");
            for (int i = 0; i < this.columns.length; i++) {
                String name = "@r" + row + "c" + i;
                sql.append(i > 0 ? ", " : "").append(name);
                parameters.add(new ColumnInfo(name, this.columns[i].getDataType(), rows.getValue(i)));
            }
            sql.append(')');
            row++;
        }
        if (row == 0) {
            return 0;
        }
        StatementEngine engine = this.connection.getEngine(false);
        EngineResult result = engine.execute(engine.prepare(new ParseOptions(NodeWrapper.parse(sql.toString()), 1)), parameters, 0);
        result.close();
        return Math.max(result.getUpdateCount(), 0);
    }
}
