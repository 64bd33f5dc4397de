/*
 * Inserts rows into a data source in one of two ways. It uses the inherited prepared-statement
 * batching, or, when the connection supplies a bulk copy table, it buffers batch rows in memory
 * and writes them through that table. executeInsert holds the connection lock for the whole run
 * and wraps the insert in a transaction that is committed on success, rolled back on any
 * exception, and followed by restoring auto-commit. The overridden addBatch and flushBatch check
 * bulkTable to choose a path and share pendingRows as their buffer.
 */
package DravoDor;

import java.sql.PreparedStatement;
import java.util.Vector;

class BulkInsertStatement extends BaseInsertStatement
{
    // rows buffered for the bulk copy until the batch is flushed
    private Vector<Vector> pendingRows;
    
    public BulkInsertStatement(final StatementContext statementContext, final Logger logger, final int transactionMode) {
        super(statementContext, logger, transactionMode);
    }
    
    @Override
    public GrowableIntBuffer executeInsert(final EngineResult context, final DataSource dataSource, final Column[] columns, final Integer[] columnIndexes, final InsertOptions insertOptions) throws Exception {
        GrowableIntBuffer result = null;
        PreparedStatement statement = null;
        try {
            synchronized (this.connection.getLock()) {
                statement = this.prepareInsert(dataSource, columns, columnIndexes, insertOptions);
                // The clamp changes only the copy, so the caller's options keep their value.
                // Bulk-copy and transaction settings below are still read from the original.
                final InsertOptions options = insertOptions.copy();
                if (options.batchSize < 0) {
                    options.batchSize = 0;
                }
                // Rows a failed insert left buffered were rolled back; this insert writes its own only.
                this.pendingRows = null;
                // A null table sends addBatch and flushBatch back to plain statement batching.
                this.bulkTable = this.connection.createBulkCopyTable(insertOptions.bulkCopyMode, insertOptions.bulkCopyOptions);
                if (this.bulkTable != null) {
                    this.bulkTable.setSource(dataSource);
                    this.bulkTable.setColumnMappings(BulkCopyHelper.mapColumns(columns, columnIndexes));
                    if (this.logger != null) {
                        this.logger.log(5, LogCategory.SQL.forLocale(this.connection.getLocale()).prefixed("[Insert Mode]"), "Use the BulkCopy mode to insert data to table {0}", this.bulkTable.getTableName());
                    }
                }
                // Read before the transaction starts so the finally block can restore auto-commit
                // whether the insert commits or rolls back.
                final boolean autoCommit = this.connection.getAutoCommit();
                try {
                    BulkCopyHelper.beginTransaction(this.connection, false, insertOptions.transactionMode, this.logger);
                    try {
                        this.connection.beginInsert(dataSource, insertOptions);
                        result = this.runInsert(statement, context, columns, columnIndexes, options);
                    }
                    finally {
                        // endInsert runs even when runInsert throws, before the rollback in the
                        // outer catch.
                        this.connection.endInsert(dataSource, insertOptions);
                    }
                    BulkCopyHelper.commitTransaction(this.connection, false, insertOptions.transactionMode, this.logger);
                }
                catch (Exception exception) {
                    BulkCopyHelper.rollbackTransaction(this.connection, true, insertOptions.transactionMode, this.logger, exception);
                    throw exception;
                }
                finally {
                    BulkCopyHelper.restoreAutoCommit(this.connection, autoCommit);
                }
            }
        }
        finally {
            if (statement != null) {
                statement.close();
            }
        }
        // An insert that produced no counts still returns an empty buffer rather than null.
        if (result == null) {
            result = new GrowableIntBuffer();
        }
        return result;
    }
    
    @Override
    protected String buildInsertSql(final DataSource dataSource, final Column[] columns, final Integer[] columnIndexes, final InsertOptions insertOptions) throws Exception {
        // Each used position i binds a column name to a parameter numbered from i, not from the
        // source index. Example: columnIndexes {2, -1, 0} binds column 2 to @p1 and column 0 to
        // @p3, leaving @p2 unused.
        final ExpressionList list = new ExpressionList<>();
        for (int i = 0; i < columns.length; ++i) {
            if (columnIndexes[i] != -1) {
                list.add(new ColumnBinding(columns[columnIndexes[i]].getName(), new ColumnDef("@p" + (i + 1))));
            }
        }
        final SqlBuilder sqlBuilder = new SqlBuilder(null);
        sqlBuilder.setTable(dataSource);
        sqlBuilder.setValues(list);
        return this.connection.toSql(sqlBuilder);
    }
    
    @Override
    protected GrowableIntBuffer flushBatch(final PreparedStatement preparedStatement) throws Exception {
        if (this.bulkTable == null) {
            return super.flushBatch(preparedStatement);
        }
        final GrowableIntBuffer result = new GrowableIntBuffer();
        if (this.pendingRows != null && this.pendingRows.size() > 0) {
            // Pending rows are wrapped as an in-memory result over the bulk table's columns and
            // handed to writeRows in one call.
            final EngineResult rows = new ResultFactory(this.connection.rawConnection, null).setData(this.bulkTable.getColumns(), this.pendingRows).build();
            this.bulkTable.writeRows(new RowSetBuilder(rows, this.connection.getSettings()));
            // Reports how many rows were written and stays 0 when nothing was pending. If
            // writeRows throws, the rows stay buffered until the next insert drops them.
            result.length = this.pendingRows.size();
            this.pendingRows.clear();
        }
        return result;
    }
    
    @Override
    protected void addBatch(final PreparedStatement preparedStatement, final Object[] values, final int[] types) throws Exception {
        if (this.bulkTable == null) {
            super.addBatch(preparedStatement, values, types);
        }
        else {
            if (this.pendingRows == null) {
                this.pendingRows = new Vector<Vector>();
            }
            // The values are copied into a new row vector, so later writes into the values array
            // do not change buffered rows.
            final Vector<Object> row = new Vector<Object>();
            for (int i = 0; i < values.length; ++i) {
                row.add(values[i]);
            }
            this.pendingRows.add(row);
        }
    }
}
