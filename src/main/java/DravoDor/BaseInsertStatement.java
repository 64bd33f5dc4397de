package DravoDor;

import java.sql.PreparedStatement;
import java.util.List;
import java.util.Vector;

/**
 * Inserts rows into a table through a JDBC prepared statement's batch: the statement's INSERT has a
 * parameter for each column, each row's values are added to its batch, and the batch runs every
 * batchSize rows (all at the end when 0); the counts of the rows come back.
 */
public abstract class BaseInsertStatement {
    protected final InsertConnection connection;
    protected final Logger logger;
    protected final int transactionMode;
    protected BulkCopyTable bulkTable;

    protected BaseInsertStatement(StatementContext context, Logger logger, int transactionMode) {
        this.connection = context.getConnection();
        this.logger = logger;
        this.transactionMode = transactionMode;
    }

    public abstract GrowableIntBuffer executeInsert(EngineResult context, DataSource dataSource, Column[] columns,
            Integer[] columnIndexes, InsertOptions insertOptions) throws Exception;

    protected PreparedStatement prepareInsert(DataSource dataSource, Column[] columns, Integer[] columnIndexes,
            InsertOptions insertOptions) throws Exception {
        return this.connection.prepareStatement(buildInsertSql(dataSource, columns, columnIndexes, insertOptions));
    }

    protected abstract String buildInsertSql(DataSource dataSource, Column[] columns, Integer[] columnIndexes,
            InsertOptions insertOptions) throws Exception;

    /** Adds each row of the context to the batch, the value of column i as parameter i + 1. */
    protected GrowableIntBuffer runInsert(PreparedStatement statement, EngineResult context, Column[] columns,
            Integer[] columnIndexes, InsertOptions options) throws Exception {
        GrowableIntBuffer counts = new GrowableIntBuffer();
        int pending = 0;
        while (context.next()) {
            Object[] values = new Object[columns.length];
            int[] types = new int[columns.length];
            for (int i = 0; i < columns.length; i++) {
                types[i] = columnIndexes[i] == -1 ? java.sql.Types.NULL : columns[columnIndexes[i]].getDataType();
                values[i] = columnIndexes[i] == -1 ? null : context.getValue(i);
            }
            addBatch(statement, values, types);
            if (options.batchSize > 0 && ++pending == options.batchSize) {
                counts.append(flushBatch(statement));
                pending = 0;
            }
        }
        counts.append(flushBatch(statement));
        return counts;
    }

    /** Runs the batch; the count of each of its rows. */
    protected GrowableIntBuffer flushBatch(PreparedStatement statement) throws Exception {
        int[] counts = statement.executeBatch();
        GrowableIntBuffer result = new GrowableIntBuffer();
        result.values = counts;
        result.length = counts.length;
        return result;
    }

    protected void addBatch(PreparedStatement statement, Object[] values, int[] types) throws Exception {
        for (int i = 0; i < values.length; i++) {
            if (types[i] != java.sql.Types.NULL) {
                statement.setObject(i + 1, values[i], types[i]);
            }
        }
        statement.addBatch();
    }

    /**
     * A prepared statement's batch of an INSERT of one VALUES row: its rows, each the VALUES
     * evaluated with one set of the batch's parameters, inserted by a BulkInsertStatement with the
     * connection's BatchSize, UseBulkCopy and BulkTransaction; null when the statement is no such
     * INSERT or the connection is already inserting.
     */
    public static int[] executeBatch(InsertConnection connection, String sql, List<ColumnList> batch) throws Exception {
        NodeWrapper query = NodeWrapper.parse(sql);
        if (connection.isInserting() || !(query.getStatement() instanceof DataChangeStatement)) {
            return null;
        }
        DataChangeStatement insert = (DataChangeStatement) query.getStatement();
        if (!insert.getVerb().equals("INSERT") || insert.isBatch() || insert.getColumns().isEmpty()) {
            return null;
        }
        DriverConnection driver = connection.rawConnection;
        DataSource table = insert.getTable();
        Column[] all = driver.getProvider().getColumns(table.getCatalog(), table.getSchema(), table.getTableName(), null);
        ExpressionList names = insert.getColumns();
        Column[] columns = new Column[names.size()];
        Integer[] columnIndexes = new Integer[names.size()];
        for (int i = 0; i < columns.length; i++) {
            String name = ((ColumnExpr) names.get(i)).getName();
            columns[i] = new Column(name, java.sql.Types.VARCHAR);
            for (Column c : all) {
                if (c.getName().equalsIgnoreCase(name)) {
                    columns[i] = c;
                }
            }
            columnIndexes[i] = i;
        }
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        for (ColumnList parameters : batch) {
            EvalContext eval = new EvalContext(driver.getSettings(), driver.getFunctions());
            eval.setParameters(parameters);
            Vector<Object> row = new Vector<Object>();
            for (ExpressionBase value : insert.getValues()) {
                row.add(value.evaluate(new Row(eval), null));
            }
            rows.add(row);
        }
        InsertOptions options = new InsertOptions();
        options.batchSize = driver.getIntProperty("BatchSize", 0);
        options.bulkCopyMode = driver.getBooleanProperty("UseBulkCopy", false) ? 1 : 0;
        options.transactionMode = driver.getBooleanProperty("BulkTransaction", false) ? 1 : 0;
        GrowableIntBuffer counts = new BulkInsertStatement(new StatementContext(connection), driver.getLogger(), options.transactionMode)
                .executeInsert(new ResultFactory(driver, null).setData(columns, rows).build(), table, columns, columnIndexes, options);
        int[] result = new int[counts.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = counts.values == null ? 1 : counts.values[i];
        }
        return result;
    }
}
