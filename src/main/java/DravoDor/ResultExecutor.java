/*
 * Evaluates a SELECT in memory over an input EngineResult. The setters must be called before
 * start, which parses the statement, builds the function catalog and evaluation context, and fixes
 * the output columns. evaluateNext reads one input row and evaluates every select item against it.
 * In streaming mode, next calls it directly and previous and absolute return false. Otherwise
 * start drains it into a buffered result that next, previous and absolute move through, and close
 * closes the input.
 */
package DravoDor;

import java.util.List;
import java.util.Vector;

/**
 * A SELECT evaluated locally over the rows of an input result: its select list for each input row
 * (once when the statement reads no table), with the connection's session values (@@IDENTITY) as
 * parameters and the local functions, SCOPE_IDENTITY among them unless the source resolves it and the
 * command builder leaves functions to the source (SourceResolvesFunctions not Disable). Streaming
 * evaluates a row at each next; else start evaluates them all.
 */
public class ResultExecutor implements EngineResult {
    private final DriverConnection connection;
    private final String sql;
    private final EngineResult input;
    private ValueList values;
    private CommandBuilder builder;
    private boolean streaming = true;
    private SelectStatement select;
    private EvalContext eval;
    private Column[] columns;
    private Object[] current;
    /**
     * True when the statement has no FROM: the select list is then evaluated once without reading
     * the input.
     */
    private boolean single;
    private EngineResult rows;

    public ResultExecutor(DriverConnection connection, String sql, EngineResult input) {
        this.connection = connection;
        this.sql = sql;
        this.input = input;
    }

    public void setValues(ValueList values) {
        this.values = values;
    }

    public void setCommandBuilder(CommandBuilder builder) {
        this.builder = builder;
    }

    public void setStreaming(boolean streaming) {
        this.streaming = streaming;
    }

    public void start() throws Exception {
        this.select = (SelectStatement) NodeWrapper.parse(this.sql).getStatement();
        FunctionCatalog functions = new FunctionCatalog();
        // SCOPE_IDENTITY is registered locally when there is no builder, when
        // SourceResolvesFunctions is Disable, or when the connection's registry does not support
        // it; a null builder alone is enough.
        boolean local = this.builder == null || "Disable".equalsIgnoreCase(this.builder.getOption(ConnectionOption.SourceResolvesFunctions))
                || !this.connection.getFunctionRegistry().lookup(new FunctionCall("SCOPE_IDENTITY", new ExpressionList<AbstractCommandBase>())).isSupported();
        if (local) {
            functions.register(new FunctionDefinition() {
                @Override
                public String getName() {
                    return "SCOPE_IDENTITY";
                }

                @Override
                public int getType() {
                    return -99;
                }

                @Override
                public Object call(EvalContext context, Object[] args) {
                    // Reads the session value at call time, not the one captured into the
                    // parameters below.
                    return ResultExecutor.this.connection.getSessionValue("@@IDENTITY");
                }
            });
        }
        this.eval = new EvalContext(this.connection.getSettings(), functions);
        ColumnList parameters = new ColumnList();
        // @@IDENTITY is captured once here, so later changes to the session value during a
        // streaming read are not seen through this parameter.
        parameters.add(new ColumnInfo("@@IDENTITY", java.sql.Types.OTHER, this.connection.getSessionValue("@@IDENTITY")));
        this.eval.setParameters(parameters);
        this.single = this.select.getFrom() == null;
        List<String> names = this.select.getNames();
        this.columns = new Column[names.size()];
        for (int i = 0; i < this.columns.length; i++) {
            // Every output column is declared VARCHAR, whatever type its expression evaluates to.
            this.columns[i] = new Column(names.get(i), java.sql.Types.VARCHAR);
        }
        if (!this.streaming) {
            Vector<Vector<Object>> data = new Vector<Vector<Object>>();
            // Each call gives current a new array, so every buffered row keeps its own values.
            while (evaluateNext()) {
                data.add(new Vector<Object>(java.util.Arrays.asList(this.current)));
            }
            this.rows = new ResultFactory(this.connection, null).setData(this.columns, data).build();
        }
    }

    private boolean evaluateNext() throws Exception {
        // Input columns come from the value list when one was set, else from the input result.
        Column[] inputColumns = this.values == null ? this.input.getColumns() : this.values.getColumns();
        Object[] inputValues = new Object[inputColumns.length];
        if (this.single) {
            // current is null only before the first evaluation, so a single-row select yields
            // exactly one row.
            if (this.current != null) {
                return false;
            }
        } else if (!this.input.next()) {
            return false;
        } else {
            // In single mode this copy is skipped, so the row carries all-null values.
            for (int i = 0; i < inputValues.length; i++) {
                inputValues[i] = this.input.getValue(i);
            }
        }
        Row row = new Row(inputColumns, inputValues, this.eval);
        this.current = new Object[this.columns.length];
        for (int i = 0; i < this.columns.length; i++) {
            // Select item i fills output column i, so the list must line up with getNames.
            this.current[i] = ((ExpressionBase) this.select.getSelectList().get(i)).evaluate(row, this.input);
        }
        return true;
    }

    @Override
    public boolean next() throws Exception {
        // rows is set only by start in non-streaming mode; otherwise each next evaluates a fresh
        // row.
        return this.rows != null ? this.rows.next() : evaluateNext();
    }

    @Override
    public boolean previous() throws Exception {
        return this.rows != null && this.rows.previous();
    }

    @Override
    public boolean absolute(int row) throws Exception {
        return this.rows != null && this.rows.absolute(row);
    }

    @Override
    public void close() throws Exception {
        this.input.close();
    }

    @Override
    public Column[] getColumns() {
        return this.columns;
    }

    @Override
    public Object getValue(int column) throws Exception {
        // In streaming mode, the value comes from the row that the last next evaluated.
        return this.rows != null ? this.rows.getValue(column) : this.current[column];
    }

    @Override
    public Object getValue(int column, int sqlType) throws Exception {
        // Each call converts the value anew with a new ValueConverter.
        return new ValueConverter().convert(getValue(column), sqlType, 0);
    }

    @Override
    public int getColumnCount() {
        return this.columns.length;
    }

    @Override
    public int getRowCount() throws Exception {
        // -1 while streaming, since the count is unknown until the input is exhausted.
        return this.rows != null ? this.rows.getRowCount() : -1;
    }

    @Override
    public void setListener(RowListener listener) {
    }
}
