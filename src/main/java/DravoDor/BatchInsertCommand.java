/*
 * Executes an INSERT whose rows come from running the statement's source as a query, choosing one
 * of four paths by batchMode. Outside passthrough mode, prepare binds, normalizes and validates
 * the statement and then sets batchMode, so it must run before execute. Mode 0 runs the statement
 * directly. The other modes first fetch the source rows, then do one of three things: stage them
 * in a batch table and flush them with INSERT ... SELECT (1), queue parameterized VALUES
 * statements in a batch executor (3), or insert them row by row (any other value). Modes 1 and 3
 * flush every batchSize rows and once more for any remainder.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class BatchInsertCommand extends BatchCommandBase {

    /**
     * Rows per flush, read from the BatchSize property with a default of -1; zero or less disables
     * mid-stream flushing, so every row goes out in one final flush.
     */
    private int batchSize;

    @Override
    public void init() {
        super.init();
        batchSize = connection.getIntProperty("BatchSize", -1);
    }

    @Override
    public EngineResult execute() throws Exception {
        // Mode 0 runs no source query, so no result set is opened or closed.
        if (batchMode == 0)
            return executeDirect();

        EngineResult result = null;
        try {
            // The finally block closes the source rows on every path, including when an insert
            // throws.
            result = executeBulkQuery();
            if (batchMode == 1)
                return insertBatch(result);
            else if (batchMode == 3)
                return insertValuesBatch(result);
            return insertRows(result, null);
        } finally {
            if (result != null)
                result.close();
        }
    }

    @Override
    public void prepare() throws Exception {
        // In passthrough mode nothing is bound, normalized or validated, and batchMode is not
        // recomputed.
        if (connection.isPassthrough())
            return;

        bindStatement();

        // Normalization may rewrite the statement, so the target table is resolved again from the
        // rewritten form.
        if (normalize())
            targetTable = resolveTargetTable();

        if (!connection.isOfflineMode() && schemaCheck) {
            validateSchema();
        }

        // ValidateInsertColumns lists columns expected on the target; the check needs the live
        // schema, so offline mode skips it.
        String[] expectedCols = connection.getOptionArray(ConnectionOption.ValidateInsertColumns, null);
        if (!connection.isOfflineMode() && expectedCols != null && expectedCols.length > 0) {
            validateInsertColumns(statement.getInsert(), getColumns(getTarget()), expectedCols);
        }

        StatementNode insert = statement.getInsert();

        int columnCount = insert.getColumns().size();
        // An empty column list skips this check; otherwise INSERT INTO t (a, b, c) VALUES (1, 2)
        // fails, with 3 columns against 2 values.
        if (columnCount > 0 && columnCount != insert.getSource().getValues().size()) {
            throw ErrorFactory.create(ErrorCategory.STMT, "Column count does not match value count.");
        }

        // Computed last, after normalization may have added default columns or changed the source.
        batchMode = computeBatchMode();
    }

    @Override
    public boolean normalize() throws Exception {
        // Each stage ORs in whether it changed anything, so the result is true if the rewrites,
        // the normalizer, the base class or default columns made any change.
        boolean result = false;

        if (!connection.isPassthrough()) {
            IdentifierNormalizer identifierNormalizer = new IdentifierNormalizer(connection);
            // When AllowNormalizeBitAsBool is on, the identifier normalizer is given the target's
            // columns; refreshStatement runs only if it reported a change.
            boolean normalizeNames = connection.getBooleanProperty("AllowNormalizeBitAsBool", false);
            if (normalizeNames)
                identifierNormalizer.setColumns(getColumns(getTarget()));

            if (identifierNormalizer.apply(statement))
                refreshStatement(statement);
        }

        result |= applyRewrites();

        // Normalization options from the connection settings take precedence over the defaults.
        Normalizer normalizer = Normalizer.create(hasNormalizationOptions() ?
                (String[]) settings.getValue(ConnectionOption.NormalizationOptions) :
                Normalizer.DEFAULT_OPTIONS);

        applyNormalizer(statement, normalizer);
        result |= normalizer.hasChanges();

        result |= super.normalize();

        if (statement.getType() == StatementType.INSERT) {
            StatementNode insert = statement.getInsert();
            // Default columns are filled in only for an INSERT without a column list, whose source
            // is not a bulk table, on a connection without insert-select support.
            if (!supportsInsertSelect() && !isBulkInsert() && insert.getColumns().size() == 0) {
                result |= addDefaultColumns(insert);
            }
        }

        return result;
    }

    @Override
    protected boolean isBulkInsert() {
        return isBulkTable();
    }

    @Override
    protected DataSource getBulkSource() {
        // Returns the source's data source only when the insert source is named as a bulk table;
        // any missing link in the chain yields null.
        if (statement == null || statement.getInsert() == null || statement.getInsert().getSource() == null)
            return null;

        ColumnRef table = statement.getInsert().getSource();
        String tableName = table.getName();
        if (tableName != null && TableNames.isBulkName(tableName))
            return table.getDataSource();
        return null;
    }

    @Override
    protected boolean canInsertSelect() {
        // Insert-select is offered only for non-bulk sources on connections that support it.
        return !isBulkTable() && supportsInsertSelect();
    }

    @Override
    protected int resolveBatchMode(ExecutionContext outerSettings, Input input) throws Exception {
        // Order matters: insert-select support wins over BatchOperationMode, which wins over
        // useBatchTable, so General mode with insert-select supported still yields 0.
        if (supportsInsertSelect())
            return 0;

        boolean generalMode = StringUtils.equalsIgnoreCase("General", connection.getOption(ConnectionOption.BatchOperationMode));
        if (generalMode)
            return 3;

        return useBatchTable() ? 1 : 2;
    }

    @Override
    protected String buildInsertSelect(ExpressionList<SelectItem> colExpressions, Column[] columns) throws Exception {
        // Example: target T with columns a and b, where b is aliased x, gives INSERT INTO quoted T
        // (column list) SELECT [a], [x] FROM the quoted batch table for T; the column list and its
        // parentheses are dropped when empty.
        SqlBuilder sb = SqlBuilder.getInstance();
        String columnList = sb.formatColumns(colExpressions);

        StringBuilder sb2 = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            if (i > 0)
                sb2.append(", ");
            Column col = columns[i];
            // The alias, when set, names the staged column; otherwise the column name does.
            sb2.append("[").append(!StringUtils.isNullOrEmpty(col.getAlias()) ? col.getAlias() : col.getName()).append("]");
        }
        String selectList = sb2.toString();

        sb2.setLength(0);
        sb2.append("INSERT INTO ").append(sb.quote(targetTable))
                .append(StringUtils.isNullOrEmpty(columnList) ? "" : " (" + columnList + ") ")
                .append("SELECT ")
                .append(selectList)
                .append(" FROM " + sb.quote(TableNames.toBatchTable(targetTable)));
        return sb2.toString();
    }

    @Override
    protected boolean addDefaultColumns(StatementNode insert) throws Exception {
        // Lists every insertable target column in table order; it returns true unconditionally, so
        // normalize records a change whenever this runs.
        ExpressionList colExpressions = new ExpressionList();
        Column[] columns = getColumns(getTarget());
        for (int i = 0; i < columns.length; i++) {
            Column col = columns[i];
            if (isInsertable(col)) {
                String columnName = col.getName();
                colExpressions.add(new ColumnExpr(columnName));
            }
        }

        insert.setColumns(colExpressions);
        return true;
    }

    private boolean isBulkTable() {
        // True only when the insert's source exists and its name is a bulk table name.
        if (statement == null || statement.getInsert() == null || statement.getInsert().getSource() == null)
            return false;

        String tableName = statement.getInsert().getSource().getName();
        return (tableName != null && TableNames.isBulkName(tableName));
    }

    private EngineResult executeBulkQuery() throws Exception {
        // Bulk sources belong to the direct path, so reaching here with one is rejected.
        if (isBulkTable())
            throw new AuthException("Insert", "The bulk operation should be executed directly!");

        ColumnRef table = statement.getInsert().getSource();
        // Runs the insert source as a query with the command's parameters; its rows are what the
        // batch paths insert.
        return executeQuery(new NodeWrapper(table), parameters);
    }

    /**
     * Stages source rows as text in a batch table named after the target and flushes each full
     * batch with one INSERT ... SELECT, built lazily and reused. With batchSize 100 and 250 rows,
     * it flushes after rows 100 and 200, and the last 50 go in the trailing flush.
     */
    private EngineResult insertBatch(EngineResult result) throws Exception {
        ExpressionList colExpressions = statement.getInsert().getColumns();

        BatchResults batchResults = connection.getBatchResults();
        try {
            Column[] cts = result.getColumns();
            batchResults.createTable(targetTable, cts);
            ValueConverter converter = connection.getBatchConverter();

            // Maps each lower-cased column name to its position, so a staged row's text vector can
            // be looked up by name.
            HashMap columnMapping = buildColumnMap(cts);
            Vector texts = null;
            PropertyBag row = null;

            int rowsAffected = 0;
            List values = new ArrayList();
            int cur = 0;
            NodeWrapper insNode = null;
            while (result.next()) {
                // values keeps only the current row, so after the loop it holds the last row read,
                // which the single-row path below uses.
                values.clear();
                row = ParameterFactory.create();
                row.setEnabled(true);
                texts = new Vector();
                for (int j = 0; j < result.getColumnCount(); j++) {
                    Object value = result.getValue(j);
                    values.add(value);
                    texts.add(converter.toText(value));
                }
                row.setMap(columnMapping);
                row.setVector(texts);
                batchResults.addRow(targetTable, row);
                cur++;

                // With batchSize zero or less, or before the batch is full, the row just stays
                // staged.
                if (batchSize <= 0 || batchSize != cur)
                    continue;

                cur = 0;
                if (insNode == null)
                    insNode = NodeWrapper.parse(buildInsertSelect(colExpressions, cts));
                rowsAffected += runBatch(insNode, batchResults);
            }

            if (cur > 0) {
                String bulk = connection.getOption(batchModeOption);
                boolean isBulk = StringUtils.equalsIgnoreCase(bulk, "BULK");
                if (cur == 1 && !isBulk) {
                    // a single pending row is inserted directly unless the batch mode is BULK
                    batchResults.dropTable(targetTable);
                    // The batch table is dropped first, and insertRows is handed the held last row
                    // as values; the count is incremented here rather than read from insertRows'
                    // result.
                    insertRows(result, values);
                    rowsAffected++;
                } else {
                    if (insNode == null)
                        insNode = NodeWrapper.parse(buildInsertSelect(colExpressions, cts));
                    rowsAffected += runBatch(insNode, batchResults);
                }
            }

            return new ResultFactory(connection, null).setAffectedRows(rowsAffected).build();
        } finally {
            // Runs on success and on error, so staging is torn down even when a flush throws.
            batchResults.dropTable(targetTable);
            batchResults.close();
        }
    }

    private int runBatch(NodeWrapper insertExpr, BatchResults batchResults) throws Exception {
        int rowsAffected = 0;
        // prepareExecution runs before each flush, and the staging table is cleared in finally, so
        // the next batch starts empty even if this insert fails.
        prepareExecution();
        try {
            executeQuery(insertExpr, null);
        } finally {
            batchResults.clearTable(targetTable);
        }

        // Each row of the RESULTS table reports one outcome of the flush.
        ResultReader reader = batchResults.read(BatchResults.RESULTS);
        int success, affectedRows, errCode, errMessage;
        success = reader.getColumnIndex("Success");
        affectedRows = reader.getColumnIndex("AffectedRows");
        errMessage = reader.getColumnIndex("ErrorMessage");
        errCode = reader.getColumnIndex("ErrorStatusCode");

        while (reader.next()) {
            // AffectedRows is parsed with a fallback of 1, and a negative count also adds 1; for
            // example, rows reporting 3 and -1 add 4.
            int affected = StringUtils.toInt(reader.getString(affectedRows), 1);
            // The first unsuccessful row aborts with a BULK error, defaulting the code to
            // BatchException and the message to a generic text.
            if (!StringUtils.toBoolean(reader.getString(success), false)) {
                String err = StringUtils.defaultIfNull(reader.getString(errCode), "BatchException");
                String str = reader.getString(errMessage);
                throw ErrorFactory.create(new ErrorBuilder.Builder().category(ErrorCategory.BULK).message(StringUtils.isNullOrEmpty(str) ? "An unknown exception occurred." : str).property("exception.code", err).build());
            }
            rowsAffected += affected >= 0 ? affected : 1;
        }

        // Reached only when every result row succeeded.
        batchResults.clearTable(BatchResults.RESULTS);
        return rowsAffected;
    }

    private EngineResult insertValuesBatch(EngineResult result) throws Exception {
        // One parameterized statement, parsed once, is queued per row with that row's converted
        // values; with three source columns it ends VALUES (@p0, @p1, @p2).
        BatchExecutor batch = connection.createBatchExecutor(statement.getText());
        ExpressionList colExpressions = statement.getInsert().getColumns();
        Column[] columns = result.getColumns();
        int colCount = columns.length;

        StringBuilder sb = new StringBuilder();

        SqlBuilder builder = SqlBuilder.getInstance();
        // The verb comes from the statement type, and the column list is omitted when the INSERT
        // named none.
        sb.append(SettingsCopier.getVerb(statement.getType())).
                append(" INTO ").append(targetTable.getQualifiedName()).append(
                colExpressions.size() == 0 ? "" : " (" + builder.formatColumns(colExpressions) + ")").
                append(" VALUES (");

        for (int i = 0; i < colCount; i++) {
            if (i != 0)
                sb.append(", ");
            sb.append("@p" + i);
        }
        sb.append(")");

        NodeWrapper ins = NodeWrapper.parse(sb.toString());

        int rowsAffected = 0;
        int i = 0;
        int cur = 0;
        ValueConverter converter = connection.getValueConverter();
        while (result.next()) {
            ColumnList vaList = new ColumnList(colCount);
            for (i = 0; i < colCount; i++) {
                Object value = result.getValue(i);
                int convertedType = columns[i].getType();
                // Each value is converted to its source column's type and subtype before binding.
                vaList.add(new ColumnInfo("@p" + i, convertedType, converter.convert(value, convertedType, columns[i].getSubType())));
            }
            batch.add(null, ins, vaList);
            cur++;
            if (clearParameters) {
                vaList.clear();
            }

            // Executes and empties the batch each time batchSize rows are queued; with batchSize
            // zero or less, every row waits for the final execution.
            if (batchSize > 0 && batchSize == cur) {
                rowsAffected += executeBatch(batch);
                cur = 0;
            }
        }

        // Sends the rows left after the last full batch, such as 50 of 250 with batchSize 100.
        if (cur > 0) {
            rowsAffected += executeBatch(batch);
        }

        return new ResultFactory(connection, null).setAffectedRows(rowsAffected).build();
    }

    /**
     * Sums the per-statement counts, rethrows the first statement's recorded error, and clears the
     * executor in every case.
     */
    private int executeBatch(BatchExecutor batch) throws Exception {
        try {
            int count = 0;
            int[] results = batch.executeAll();
            if (results != null) {
                for (int i = 0; i < results.length; i++) {
                    Exception e = batch.getError(i);
                    if (e != null)
                        throw e;
                    count += results[i];
                }
            }
            return count;
        } finally {
            batch.clear();
        }
    }

    /**
     * Runs one INSERT ... VALUES per source row, parsing the same text each time, and sums the
     * update counts; values, when given, adds one more row at the end.
     */
    private EngineResult insertRows(EngineResult result, List<Object> values) throws Exception {
        ExpressionList colExpressions = statement.getInsert().getColumns();
        Column[] columns = result.getColumns();
        int colCount = columns.length;

        StringBuilder sb = new StringBuilder();

        SqlBuilder builder = SqlBuilder.getInstance();
        sb.append(SettingsCopier.getVerb(statement.getType())).
                append(" INTO ").append(targetTable.getQualifiedName()).append(
                colExpressions.size() == 0 ? "" : " (" + builder.formatColumns(colExpressions) + ")").
                append(" VALUES (");

        for (int i = 0; i < colCount; i++) {
            if (i != 0)
                sb.append(", ");
            sb.append("@p" + i);
        }
        sb.append(")");

        int rowsAffected = 0;
        int i = 0;
        ValueConverter converter = connection.getValueConverter();
        while (result.next()) {
            ColumnList vaList = new ColumnList(colCount);

            for (i = 0; i < colCount; i++) {
                Object value = result.getValue(i);
                int convertedType = columns[i].getType();
                vaList.add(new ColumnInfo("@p" + i, convertedType, converter.convert(value, convertedType, columns[i].getSubType())));
            }

            // Each per-row result is closed in finally, even when reading its update count fails.
            EngineResult targetRS = null;
            try {
                targetRS = executeQuery(NodeWrapper.parse(sb.toString()), vaList);
                rowsAffected += targetRS.getUpdateCount();
            } finally {
                if (targetRS != null)
                    targetRS.close();
            }
        }

        // These held values are bound as stored, without the type conversion applied to the rows
        // read above.
        if (values != null) {
            ColumnList vaList = new ColumnList(colCount);
            for (i = 0; i < colCount; i++) {
                Object value = values.get(i);
                vaList.add(new ColumnInfo("@p" + i, columns[i].getType(), value));
            }

            EngineResult targetRS = null;
            try {
                targetRS = executeQuery(NodeWrapper.parse(sb.toString()), vaList);
                rowsAffected += targetRS.getUpdateCount();
            } finally {
                if (targetRS != null)
                    targetRS.close();
            }
        }

        return new ResultFactory(connection, null).setAffectedRows(rowsAffected).build();
    }

    /**
     * Maps lower-cased column names to indexes; a null array gives an empty map, and names that
     * differ only in case keep the last index.
     */
    private HashMap buildColumnMap(Column[] columns) throws AuthException {
        HashMap retval = new HashMap();
        if (columns == null)
            return retval;

        for (int i = 0; i < columns.length; i++) {
            retval.put(columns[i].getName().toLowerCase(), i);
        }
        return retval;
    }

    /**
     * Defaults to false when SupportInsertSelect is not set.
     */
    private boolean supportsInsertSelect() {
        return connection.getOption(ConnectionOption.SupportInsertSelect, false);
    }
}
