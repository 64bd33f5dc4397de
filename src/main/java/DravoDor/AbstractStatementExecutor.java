package DravoDor;

import java.util.HashMap;
import java.util.Vector;

/**
 * Base class for executors that run a statement and handle its results.
 */
public abstract class AbstractStatementExecutor implements Authenticator {

    protected Request request;
    protected RequestContext connection;
    protected NodeWrapper query;
    protected ColumnList parameters;
    protected StatementEngine engine;
    protected ScriptedMetadataProvider metadataProvider;

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void execute(Request request) throws AuthException {

        // Tables must be defined before the statement is prepared, so binding, prepare and
        // processTables run first, in this order.
        bindContext(request);

        prepare();
        processTables();

        BaseContext baseContext = null;
        EngineResult ce = null;

        try {

            baseContext = this.engine.prepare(new ParseOptions(this.query, 1));
            ce = this.engine.execute(baseContext, this.parameters, 0);
            processResult(ce);

        } catch (final Exception ex) {

            // Every failure during prepare, execute or result handling is wrapped in the CORE
            // category.
            throw ErrorFactory.wrap(ex, ErrorCategory.CORE);
        } finally {
            // The result is closed before the prepared context. Close failures are ignored so they
            // cannot replace the original exception.
            try {
                if (ce != null) {
                    ce.close();
                }
            } catch (Exception ignored) {
            }

            try {
                if (baseContext != null) {
                    baseContext.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Processes the results of a query/update statement. Subclasses must implement
     * the specific result handling logic (e.g., filling rows or checking affected
     * rows).
     * 
     * @param ce Result of query/update statement.
     */
    protected abstract void processResult(EngineResult ce) throws Exception;

    /**
     * Prepare to execute the statement.
     */
    protected void prepare() throws AuthException {
    }

    /**
     * Bind the connection-context to the internal variables
     */
    protected void bindContext(Request request) throws AuthException {
        this.request = request;
        // These request attributes are cast directly. An attribute that is missing leaves its
        // field null.
        this.connection = (RequestContext) request.getAttribute("connection");
        this.query = (NodeWrapper) request.getAttribute("query");
        this.parameters = (ColumnList) request.getAttribute("parameters");
        this.metadataProvider = new ScriptedMetadataProvider(connection, null);

        try {

            // The engine is fetched once per bound request and also serves ensureTable.
            this.engine = connection.getEngine(false);
        } catch (Exception ex) {

            throw ErrorFactory.wrap(ex, ErrorCategory.CORE);
        }
    }

    /**
     * Makes sure all of the tables referenced by the statement are defined.
     * Tables that aren't defined are created from the columns reported by the
     * connection.
     *
     * @throws AuthException
     */
    protected void processTables() throws AuthException {
        Input stmt = this.query.getStatement();
        // A SelectStatement statement may reference several tables. Any other statement has exactly
        // one.
        if (stmt instanceof SelectStatement) {
            for (DataSource t : ((SelectStatement) stmt).getTables()) {
                this.ensureTable(t);
            }
        } else {
            this.ensureTable(stmt.getTable());
        }
    }

    /**
     * Handle results of (queries). We stream them...
     * 
     * @param ce Results to stream back.
     */
    protected void fillRows(EngineResult ce) throws Exception {
        if (ce == null) {
            return;
        }

        final Column[] schema = ce.getColumns();
        if (schema == null) {
            return;
        }

        final HashMap colMap = new HashMap();
        for (int i = 0; i < schema.length; i++) {
            // Labels are lowercased so column lookups by name ignore case.
            colMap.put(schema[i].getLabel().toLowerCase(), i);
        }

        final PropertyBag row = this.request.getInputItem();
        // The output row is enabled before any row is pushed.
        row.setEnabled(true);

        while (ce.next()) {
            // A fresh vector is built for each row because the row keeps the vector passed to
            // setVector.
            final Vector temp = new Vector(schema.length);
            temp.setSize(schema.length);

            row.setMap(colMap);

            for (int i = 0; i < schema.length; i++) {
                // Every value is requested as java.sql.Types.VARCHAR and passed on as a string.
                temp.set(i, ce.getValue(i, java.sql.Types.VARCHAR));
            }

            row.setVector(temp);
            // One row is pushed for each result row.
            this.request.push();
        }
    }

    /**
     * Note; the resulting update count is placed in the pseudo-column
     * '@affectedrows'.
     * 
     * @param ce Results to stream back.
     */
    protected void processUpdateCount(EngineResult ce) throws Exception {
        if (ce == null) {
            return;
        }

        int updateCount = ce.getUpdateCount();
        // The count goes out as a single row whose only column is the pseudo-column.
        this.request.setValue("@affectedrows", updateCount + "");
        this.request.push();
    }

    /**
     * Ensure the referenced table is defined.
     * If it is not, it is created from the columns reported by the connection.
     *
     * @param t the table to synchronize.
     */
    private void ensureTable(DataSource t) throws AuthException {
        // A table already registered with the engine is left alone, so each table is created at
        // most once.
        if (TableRegistry.contains(this.engine, t)) {
            return;
        }

        BaseContext ns = null;
        EngineResult ce = null;

        try {

            // Columns are looked up in the connection's catalog and schema, not the ones on the
            // DataSource.
            Column[] cols = this.metadataProvider.getColumns(
                    this.connection.getDefaultCatalog(),
                    this.connection.getDefaultSchema(),
                    t.getTableName(),
                    null);

            final String nodeStr = AbstractStatementExecutor.buildCreateTableSql(t, cols);
            final NodeWrapper def = NodeWrapper.parse(nodeStr);

            ns = this.engine.prepare(new ParseOptions(def, 1));
            // The result is only closed, never read. Running the definition is enough to register
            // the table.
            ce = this.engine.execute(ns, null, 0);

        } catch (final Exception ex) {

            throw ErrorFactory.wrap(ex, ErrorCategory.CORE);
        } finally {

            try {
                if (ce != null) {
                    ce.close();
                }
            } catch (Exception ignored) {
            }

            try {
                if (ns != null) {
                    ns.close();
                }
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Builds a CREATE TABLE statement with one column definition per reported column. Length and
     * scale are passed as text.
     */
    private static String buildCreateTableSql(DataSource table, Column[] schema) throws Exception {
        final CreateTableBuilder create = CreateTableBuilder.newInstance();
        create.setOptions(new TableOptions(null));
        create.setTable(table);

        final ExpressionList defs = new ExpressionList();
        for (int i = 0; i < schema.length; i++) {
            final Column o = schema[i];

            final ColumnDefinition d = new ColumnDefinition();
            d.name = o.getName();
            d.columnSize = "" + o.getLength();
            d.scale = "" + o.getScale();
            d.dataType = SqlTypeNames.getName(o.getDataType());
            d.isNullable = o.isNullable();
            d.isKey = o.isKey();

            defs.add(d);
        }

        create.setColumns(defs);
        return create.toSql();
    }

}
