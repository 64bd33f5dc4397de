package DravoDor;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of metadata kept in the connection's memory (MemoryTables): its columns, and the SELECT,
 * DELETE and INSERT statements that read and write it through the engine. Each row is stamped with
 * the driver's version and edition. Values the statements are built with are their parameters (@c0
 * ...), given with each run.
 */
abstract class IndexInfoResultSet {
    static final String VERSION = "1.0";
    static final String EDITION = "API";

    protected DataSource table;
    protected List<Column> columns;
    protected String selectQuery;
    protected String deleteQuery;
    protected String insertQuery;
    protected ColumnDef versionValue = new ColumnDef(ValueType.STRING, VERSION);
    protected ColumnDef editionValue = new ColumnDef(ValueType.STRING, EDITION);
    private Object createTime;
    private final ColumnList constants = new ColumnList();

    protected void init(DataSource table, int columnCount) {
        this.table = table;
        this.columns = new ArrayList<Column>(columnCount);
    }

    /** A column of the table: its name, type name (TEXT is a long text) and size, if any. */
    protected Column column(String name, String type, String size) {
        int sqlType = "TEXT".equalsIgnoreCase(type) ? java.sql.Types.LONGVARCHAR : MetaUtils.getTypeId(type);
        return new Column(name, sqlType, StringUtils.toInt(size, 0));
    }

    protected String buildSelect(String[] names, String[] whereNames, Object[] whereValues, String[] orderBy) {
        StringBuilder sb = new StringBuilder("SELECT ").append(list(names)).append(" FROM ").append(this.table.getQualifiedName());
        sb.append(where(whereNames, whereValues));
        return orderBy == null ? sb.toString() : sb.append(" ORDER BY ").append(list(orderBy)).toString();
    }

    protected String buildDelete(String[] whereNames, Object[] whereValues) {
        return "DELETE FROM " + this.table.getQualifiedName() + where(whereNames, whereValues);
    }

    protected String buildInsert(String[] names, Object[] values) {
        StringBuilder sb = new StringBuilder();
        for (Object v : values) {
            sb.append(sb.length() > 0 ? ", " : "").append(sql(v));
        }
        return "INSERT INTO " + this.table.getQualifiedName() + " (" + list(names) + ") VALUES (" + sb + ")";
    }

    private static String list(String[] names) {
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            sb.append(sb.length() > 0 ? ", " : "").append(SqlBuilder.quote(n));
        }
        return sb.toString();
    }

    private String where(String[] names, Object[] values) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; names != null && i < names.length; i++) {
            sb.append(i == 0 ? " WHERE " : " AND ").append(SqlBuilder.quote(names[i])).append(" = ").append(sql(values[i]));
        }
        return sb.toString();
    }

    /** A value in SQL: a parameter by its name; any other value a parameter of its own (@c0 ...). */
    private String sql(Object value) {
        if (value instanceof ColumnDef && ((ColumnDef) value).getParameter() != null) {
            return ((ColumnDef) value).getParameter();
        }
        String name = "@c" + this.constants.size();
        this.constants.add(new ColumnInfo(name, value instanceof ColumnDef ? ((ColumnDef) value).getValue() : value));
        return name;
    }

    public void setCreateTime(Object createTime) {
        this.createTime = createTime;
    }

    /** The time the kept rows were written, as the first row read gives it. */
    public Object getCreateTime() {
        return this.createTime;
    }

    /** Whether the table is kept on the connection. */
    public boolean exists(DriverConnection connection) {
        return new MemoryTables(connection).contains(this.table);
    }

    /** Replaces the kept rows by the rows, each as the INSERT's parameters @p0, @p1 ... in column order. */
    public void write(DriverConnection connection, List<Object[]> rows) throws Exception {
        new MemoryTables(connection).create(this.table, this.columns.toArray(new Column[0]));
        StatementEngine engine = connection.getEngine(false);
        engine.execute(engine.prepare(new ParseOptions(NodeWrapper.parse(this.deleteQuery), 1)), this.constants, 0);
        NodeWrapper insert = NodeWrapper.parse(this.insertQuery);
        for (Object[] row : rows) {
            ColumnList parameters = new ColumnList();
            parameters.addAll(this.constants);
            for (int i = 0; i < row.length; i++) {
                parameters.add(new ColumnInfo("@p" + i, java.sql.Types.OTHER, row[i]));
            }
            engine.execute(engine.prepare(new ParseOptions(insert, 1)), parameters, 0);
        }
    }

    /** The kept rows, as the SELECT gives them. */
    public EngineResult read(DriverConnection connection) throws Exception {
        StatementEngine engine = connection.getEngine(false);
        return engine.execute(engine.prepare(new ParseOptions(NodeWrapper.parse(this.selectQuery), 1)), this.constants, 0);
    }
}
