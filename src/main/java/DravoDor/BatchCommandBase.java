package DravoDor;

/**
 * An INSERT command that inserts the rows of its source into targetTable in a batch mode: prepare
 * binds the statement, normalises and checks it, and sets batchMode (0 when the source runs the
 * insert itself, as it does for a staged batch table, else the subclass's choice).
 */
public abstract class BatchCommandBase extends QueryCommandBase {
    protected int batchMode;
    protected boolean schemaCheck;
    protected ConnectionOption batchModeOption;
    protected boolean clearParameters;

    @Override
    public void init() {
        super.init();
        this.schemaCheck = true;
        this.batchModeOption = ConnectionOption.BatchOperationMode;
    }

    /** The statement's target table. */
    protected void bindStatement() throws Exception {
        this.targetTable = resolveTargetTable();
    }

    protected DataSource resolveTargetTable() {
        return this.statement.getQuery().getTarget();
    }

    protected DataSource getTarget() {
        return this.targetTable;
    }

    /** The statement was changed: its target is read again. */
    protected void refreshStatement(ParserNode statement) {
        this.targetTable = resolveTargetTable();
    }

    /** True when the statement changed; the base changes nothing. */
    public boolean normalize() throws Exception {
        return false;
    }

    /** The rewrites of the statement; INSERT has none. */
    protected boolean applyRewrites() throws Exception {
        return false;
    }

    protected boolean hasNormalizationOptions() {
        Object options = this.settings.getValue(ConnectionOption.NormalizationOptions);
        return options instanceof String[] && ((String[]) options).length > 0;
    }

    protected void applyNormalizer(ParserNode statement, Normalizer normalizer) {
        normalizer.apply(statement);
    }

    protected Column[] getColumns(DataSource table) throws Exception {
        return this.connection.getProvider().getColumns(table.getCatalog(), table.getSchema(), table.getTableName(), null);
    }

    /** Whether a value can be inserted into the column. */
    protected boolean isInsertable(Column column) {
        return !column.isReadOnly() && !column.isAutoIncrement() && !column.isHidden();
    }

    /** Every column the INSERT names must be a column of the target. */
    protected void validateSchema() throws Exception {
        Column[] columns = getColumns(getTarget());
        for (Object c : this.statement.getInsert().getColumns()) {
            if (indexOf(columns, ((ColumnExpr) c).getName()) < 0) {
                throw ErrorFactory.create(ErrorCategory.STMT, "Invalid column name '{0}'.", ((ColumnExpr) c).getName());
            }
        }
    }

    /** Every one of the expected columns must be named by the INSERT. */
    protected void validateInsertColumns(StatementNode insert, Column[] columns, String[] expected) throws Exception {
        for (String name : expected) {
            boolean named = false;
            for (Object c : insert.getColumns()) {
                named |= ((ColumnExpr) c).getName().equalsIgnoreCase(name);
            }
            if (!named && indexOf(columns, name) >= 0) {
                throw ErrorFactory.create(ErrorCategory.STMT, "The column '{0}' must be given a value.", name);
            }
        }
    }

    private static int indexOf(Column[] columns, String name) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    protected int computeBatchMode() throws Exception {
        if (isBulkInsert()) {
            return 0;
        }
        return resolveBatchMode(new ExecutionContext(this.connection, this.parameters), this.statement.getQuery().getStatement());
    }

    /**
     * Whether rows are staged in a batch table and moved with one INSERT ... SELECT: unless the
     * BatchOperationMode is Single, which inserts row by row.
     */
    protected boolean useBatchTable() {
        return !StringUtils.equalsIgnoreCase("Single", this.connection.getOption(this.batchModeOption));
    }

    /** Empties RESULTS before an INSERT from a batch table. */
    protected void prepareExecution() {
        this.connection.getBatchResults().clearTable(BatchResults.RESULTS);
    }

    /**
     * The source runs the insert itself: each row of the source is inserted by one INSERT. From a
     * batch table, the outcome of each row goes to RESULTS and a failed row does not stop the rest.
     */
    protected EngineResult executeDirect() throws Exception {
        EngineResult rows = executeQuery(new NodeWrapper(this.statement.getInsert().getSource()), this.parameters);
        BatchResults results = isBulkInsert() ? this.connection.getBatchResults() : null;
        int affected = 0;
        try {
            Column[] columns = rows.getColumns();
            // With no named columns the values go to the target's insertable columns in order.
            ExpressionList names = this.statement.getInsert().getColumns();
            if (names.isEmpty()) {
                for (Column c : getColumns(getTarget())) {
                    if (isInsertable(c)) {
                        names.add(new ColumnExpr(c.getName()));
                    }
                }
            }
            StringBuilder sql = new StringBuilder("INSERT INTO ").append(getTarget().getQualifiedName()).append(" (");
            for (int i = 0; i < columns.length; i++) {
                String name = i < names.size() ? ((ColumnExpr) names.get(i)).getName() : columns[i].getName();
                sql.append(i > 0 ? ", " : "").append(SqlBuilder.quote(name));
            }
            sql.append(") VALUES (");
            for (int i = 0; i < columns.length; i++) {
                sql.append(i > 0 ? ", " : "").append("@p").append(i);
            }
            NodeWrapper insert = NodeWrapper.parse(sql.append(")").toString());
            while (rows.next()) {
                ColumnList values = new ColumnList();
                for (int i = 0; i < columns.length; i++) {
                    values.add(new ColumnInfo("@p" + i, columns[i].getDataType(), rows.getValue(i)));
                }
                try {
                    EngineResult result = executeQuery(insert, values);
                    int count = Math.max(result.getUpdateCount(), 0);
                    result.close();
                    affected += count;
                    if (results != null) {
                        results.addResult(true, count, null, null);
                    }
                } catch (Exception e) {
                    if (results == null) {
                        throw e;
                    }
                    results.addResult(false, 0, StringUtils.getMessage(e), ErrorFactory.getStatusCode(e));
                }
            }
        } finally {
            rows.close();
        }
        return new ResultFactory(this.connection, null).setAffectedRows(affected).build();
    }

    /** Whether the source is a staged batch table. */
    protected abstract boolean isBulkInsert();

    protected abstract DataSource getBulkSource();

    protected abstract boolean canInsertSelect();

    protected abstract int resolveBatchMode(ExecutionContext outerSettings, Input input) throws Exception;

    protected abstract String buildInsertSelect(ExpressionList<SelectItem> colExpressions, Column[] columns) throws Exception;

    /** Names the target's insertable columns in an INSERT that names none; true when it changed. */
    protected abstract boolean addDefaultColumns(StatementNode insert) throws Exception;
}
