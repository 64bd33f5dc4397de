package DravoDor;

import java.util.Hashtable;
import java.util.List;

/**
 * The base of the script metadata providers: the connection, the delegate the provider hands on
 * to, the scripts of the connection, and the running of a script for a statement.
 */
public abstract class BaseMetadataProvider implements MetadataProvider {
    protected final ConnectionImpl connection;
    protected final MetadataProvider delegate;
    protected final MetadataSource owner;
    /** The size of a longvarchar column. */
    protected final int longVarcharSize;

    protected BaseMetadataProvider(ConnectionImpl connection, MetadataSource source) {
        this.connection = connection;
        this.owner = source == null ? new MetadataSource(null, new ProviderOptions(false)) : source;
        this.delegate = this.owner.getDelegate();
        this.longVarcharSize = connection.getIntProperty("LongVarcharSize", Integer.MAX_VALUE);
        this.generator = new SchemaGenerator(connection);
    }

    private final SchemaGenerator generator;

    /** The writing of schema files. */
    protected SchemaGenerator getGenerator() {
        return this.generator;
    }

    /** The built-in tables: the built-in .rsd scripts. */
    protected StandardTables standardTables() {
        return new StandardTables(library());
    }

    /** The scripts of the connection's Location folder and the built-in scripts. */
    protected ScriptLibrary library() {
        return new ScriptLibrary(this.connection.getLocation(), (DriverConnection) this.connection);
    }

    /** Adds a property to a list of names and values. */
    protected static void addProperty(List<String> properties, String name, String value) {
        properties.add(name);
        properties.add(value);
    }

    /** The script data type in its own name, or null when it is not one of them. */
    protected static String mapDataType(String dataType) {
        String t = StringUtils.defaultIfEmpty(dataType, "string").toLowerCase();
        return MetaUtils.getTypeId(t) != java.sql.Types.VARCHAR || t.equals("string") || t.equals("varchar") ? t : null;
    }

    /** The methods as bits: GET 1, POST 2, MERGE 4, DELETE 8. */
    static int parseMethods(String methods) {
        int bits = 0;
        for (String m : StringUtils.defaultIfEmpty(methods, "").split("\\s*,\\s*")) {
            bits |= m.equalsIgnoreCase("GET") ? 1 : m.equalsIgnoreCase("POST") ? 2 : m.equalsIgnoreCase("MERGE") ? 4
                    : m.equalsIgnoreCase("DELETE") ? 8 : 0;
        }
        return bits;
    }

    /** Gives the statement the methods its script allows. */
    protected void setAllowedMethods(NodeWrapper node, int methods) {
        node.setAllowedMethods(methods);
    }

    /** The name of the table or procedure the statement works on. */
    protected String getTableName(ParseOptions options, int statementType) {
        DataSource target = options.getQuery().getTarget();
        return target == null ? null : target.getTableName();
    }

    /** The script inputs of a procedure call: its arguments by parameter name. */
    protected Hashtable<String, Object> buildParameters(ParseOptions options, ColumnList parameters,
            ProcedureSignature signature) throws Exception {
        Hashtable<String, Object> inputs = new Hashtable<String, Object>();
        Input statement = options.getQuery().getStatement();
        if (!(statement instanceof ExecStatement)) {
            return inputs;
        }
        Executable executable = ((ExecStatement) statement).getExecutable();
        EvalContext context = new EvalContext(null, null);
        context.setParameters(parameters);
        Row row = new Row(context);
        List args = executable.getArguments();
        int position = 0;
        for (Object o : args) {
            String name = o instanceof ArgumentExpression ? ((ArgumentExpression) o).getName() : null;
            if (name == null && signature != null) {
                while (position < signature.getParameterCount() && signature.getParameter(position).getColumnType() > 2) {
                    position++;
                }
                name = position < signature.getParameterCount() ? signature.getParameter(position++).getName() : null;
            }
            Object value = ((ExpressionBase) o).evaluate(row, null);
            if (name != null && value != null) {
                inputs.put(name, row.getConverter().toText(value));
            }
        }
        return inputs;
    }

    /**
     * Runs the named script for the statement with the inputs, through the connection's query
     * operation, and gives its rows.
     */
    protected EngineResult executeScript(BaseContext context, ParseOptions options, ColumnList parameters,
            int depth, String scriptName, Hashtable queryParams) throws Exception {
        return ((DriverConnection) this.connection).runScript(options, scriptName, queryParams);
    }

    /** What a provider does not answer itself its delegate answers, as on the calls below. */
    @Override
    public boolean getAutoCommit() throws Exception {
        return this.delegate == null || this.delegate.getAutoCommit();
    }

    @Override
    public IndexInfoRow[] getIndexes(String catalog, String schema, String table) throws Exception {
        return this.delegate == null ? null : this.delegate.getIndexes(catalog, schema, table);
    }

    @Override
    public void testConnection() throws Exception {
        if (this.delegate != null) {
            this.delegate.testConnection();
        }
    }

    @Override
    public void onConnect() throws Exception {
        if (this.delegate != null) {
            this.delegate.onConnect();
        }
    }

    @Override
    public void onDisconnect() throws Exception {
        if (this.delegate != null) {
            this.delegate.onDisconnect();
        }
    }
}
