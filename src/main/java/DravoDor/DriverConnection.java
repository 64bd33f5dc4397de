/*
 * Holds one driver connection's state and answers the engine through property access over the
 * PropertyBag, metadata lookups sent to a layered MetadataProvider, and script runs. The
 * constructor registers the operations and SQL functions, opens the log and builds the provider,
 * so they exist before any other call. In runScript, inputs are filled from the caller and from
 * the script header's defaults, the registered "query" operation runs through a SessionHolder, and
 * the returned rows are converted into typed cells using the columns from columnsOf. findConfig
 * resolves a script name to a file under the Location folder. The metadata and table queries read
 * through the provider.
 */
package DravoDor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The driver's connection as the engine sees it: the connection properties, the SQL functions, the
 * local SQL engine, the scripts of its Location folder with the operations and formatters they
 * reach, the saved feeds, the profile, the state, and the log (Logfile, at Verbosity).
 */
public class DriverConnection implements RequestContext, ConnectionImpl, AwsConnectionProps {
    private final PropertyBag settings;
    private final FunctionCatalog functions = new FunctionCatalog();
    private final StatementEngine engine = new StatementEngine(this);
    private final TableSession tableSession = new TableSession();
    private final OperationRegistry registry = new OperationRegistry();
    /**
     * Reached through getFeedCache and getProfile; a ConcurrentHashMap rejects null keys and null
     * values.
     */
    private final Map<String, Vector> feedCache = new ConcurrentHashMap<String, Vector>();
    private final Map<String, String> profile = new ConcurrentHashMap<String, String>();
    private final StateStore stateStore = new StateStore();
    private final Logger logger;
    private final MetadataProvider provider;

    public DriverConnection(PropertyBag settings) {
        this.settings = settings;
        // There is no licence server: the licence state is always the free one.
        this.stateStore.put("HasFreeLicense", new BooleanFlag(true));
        // Operations are registered either as instances or as constructor references; runScript
        // fetches "query" from this registry, and getOptionValue looks up TestConnectionOp's value
        // here.
        this.registry.register(new LicenseCheckedQuery());
        this.registry.register(new ProfileOperation());
        this.registry.register(new ClearCacheOperation());
        this.registry.register(SqlStatementOperation::new);
        this.registry.register(new SchemaFileOperation());
        this.registry.register(new UrlRequestHandler());
        this.registry.register(new HttpMethodRequest());
        this.registry.register(new HttpRequestConfig());
        this.registry.register(new JsonReadRequest());
        this.registry.register(new ConnectionAuthenticator());
        this.registry.register(new UserNameAuthHandler(AuthConfig.QUERY));
        this.registry.register(new DefaultAuthStep());
        this.registry.register(new OAuthConfigValidator());
        this.registry.register(new OAuthProcedure());
        this.registry.register(new AlternateAuthStep());
        this.registry.register(new StorageFilesOperation());
        this.registry.register(XmlResultProcessor::new);
        this.registry.register(XmlStreamParser::new);
        this.registry.register(XmlQueryHandler::new);
        this.registry.register(JsonTableBase::new);
        this.registry.register(new ODataOperation());
        this.registry.register(new ODataEntityRequest());
        this.registry.register(new CsrfRequest());
        this.registry.register(new ODataBatchRequest());
        this.registry.register(new SapB1LoginRequest());
        this.registry.register(new SapB1LogoutRequest());
        this.registry.register(new SapBiLogonFormRequest());
        this.registry.register(new SapBiLogonRequest());
        // The SQL functions are registered under the names the SQL text uses.
        this.registry.register("datename", new DatePartFunction());
        this.registry.register("datepart", new DatePartFunction2());
        this.registry.register("day", new DayFunction());
        this.registry.register("timestamp", new TimestampFunction());
        this.registry.register("uuid", new UuidGenerator());
        this.registry.register("qrcode", new QrCodeFunction());
        PrintStream log = null;
        if (!StringUtils.isEmpty(getProperty("Logfile"))) {
            // The log file is opened in append mode with autoflush and UTF-8, so each connection
            // adds to any existing file. An IOException is rethrown wrapped, so no connection is
            // built.
            try {
                log = new PrintStream(new FileOutputStream(getProperty("Logfile"), true), true, "UTF-8");
            } catch (IOException e) {
                throw ErrorFactory.wrap(e);
            }
        }
        // Verbosity goes through StringUtils.toInt with 1 as its default. Without a Logfile, the
        // logger gets a null stream.
        this.logger = new Logger(StringUtils.toInt(getProperty("Verbosity"), 1), log);
        // The scripts of the tables and procedures answer first; the system scripts (sys_*.rsd) answer
        // what they leave.
        ProviderOptions options = new ProviderOptions(false);
        // The scripted provider wraps a MetadataSource over SysScriptMetadata, whose own
        // MetadataSource has no further layer. Both sources share one ProviderOptions.
        this.provider = new ScriptedMetadataProvider(this, new MetadataSource(new SysScriptMetadata(this, new MetadataSource(null, options)), options));
    }

    /** The metadata provider the connection's metadata and statements come from. */
    public MetadataProvider getProvider() {
        return this.provider;
    }

    /** The provider's catalogs with SupportsMultipleCatalogs, else the default catalog. */
    @Override
    public CatalogInfo[] getCatalogs() throws Exception {
        return isEnabled(ConnectionOption.SupportsMultipleCatalogs) ? this.provider.getCatalogs()
                : new CatalogInfo[] {new CatalogInfo(getDefaultCatalog(), null)};
    }

    /** The provider's schemas with SupportsMultipleSchemas, else the default schema (as DatabaseMetaData gives them). */
    @Override
    public SchemaInfo[] getSchemas(String catalog) throws Exception {
        // A null catalog is replaced by the default catalog in the single schema entry.
        return isEnabled(ConnectionOption.SupportsMultipleSchemas) ? this.provider.getSchemas(catalog)
                : new SchemaInfo[] {new SchemaInfo(catalog != null ? catalog : getDefaultCatalog(), getDefaultSchema(), null)};
    }

    @Override
    public void setProperty(String name, String value) {
        // Writes straight into the shared settings, so later getProperty calls, including the
        // Location that getRoot reads, see the new value.
        this.settings.setValue(name, value);
    }

    @Override
    public boolean getBooleanProperty(String name, boolean defaultValue) {
        return StringUtils.toBoolean(getProperty(name), defaultValue);
    }

    @Override
    public int getIntProperty(String name, int defaultValue) {
        return StringUtils.toInt(getProperty(name), defaultValue);
    }

    /**
     * Runs the statement's script with the inputs through the query operation (and its licence
     * check), and gives its rows typed by the script's outputs, else as text. A pseudo column, or a
     * column whose WHERE value the request is sent with (other:filter "="), that a row does not set
     * takes the input's value; an input left out takes the default its script declares.
     */
    public EngineResult runScript(ParseOptions options, String scriptName, java.util.Map inputs) throws Exception {
        Session2 input = new Session2();
        if (inputs != null) {
            for (Object e : inputs.entrySet()) {
                // Keys and values are copied as strings; String.valueOf turns a null key or value
                // into the text "null".
                input.put(String.valueOf(((Map.Entry) e).getKey()), String.valueOf(((Map.Entry) e).getValue()));
            }
        }
        // A missing script gives null but is not an error here: no defaults or pseudo columns are
        // added, and the operation still runs.
        ResourceConfig script = findConfig(getRoot(), getScope(), scriptName, false);
        java.util.Set<String> pseudo = new java.util.TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        for (PropertyBag row : script == null ? new ArrayList<PropertyBag>() : script.config.header.getParameters()) {
            if ("INPUT".equalsIgnoreCase(row.getString("info:type"))) {
                pseudo.add(row.getString("info:name"));
            }
            // A declared default is applied only when the caller gave no value. For example, an
            // INPUT named Top with default 10 and no caller value puts Top=10 into the inputs,
            // while a caller's Top=5 is kept.
            if ("INPUT".equalsIgnoreCase(row.getString("info:type")) && row.getString("info:default") != null
                    && input.getValues(row.getString("info:name"), false) == null) {
                input.put(row.getString("info:name"), row.getString("info:default"));
            }
        }
        ColumnCollection filtered = script == null ? null : new ColumnMapping(script.config.header.getParameters()).getFilter();
        for (Column c : filtered == null ? new Column[0] : filtered.toArray()) {
            if (!new MappingBuilder(c).getParamNames(c.getName(), "=").isEmpty()) {
                pseudo.add(c.getName());
            }
        }
        // Statement type 4 runs as EXEC and any other type as GET, unless the statement changes
        // data; in that case its own method replaces this one.
        String method = options.getStatementType() == 4 ? "EXEC" : "GET";
        DataChangeStatement change = options.getQuery().getStatement() instanceof DataChangeStatement
                ? (DataChangeStatement) options.getQuery().getStatement() : null;
        if (change != null) {
            // The allowed methods form a bit mask. For example, a mask of 0b01 and a method bit of
            // 0b10 give 0, so the call stops before any request and the error names the verb.
            if ((options.getQuery().getAllowedMethods() & change.getMethodBit()) == 0) {
                throw ErrorFactory.create(ErrorCategory.RSB, "The query cannot be executed: [{0}] is not supported.", change.getVerb());
            }
            method = change.getMethod();
        }
        Map<String, Object> objects = new HashMap<String, Object>();
        objects.put("query", options.getQuery());
        objects.put("method", method);
        objects.put("script", scriptName);
        // The row callback is empty; the rows used below are only those in the Vector that
        // runOperation returns.
        Vector rows = new SessionHolder(this, method, input, (h, row) -> { }, objects)
                .runOperation(this.registry.getOperation("query"), input);
        if (change != null) {
            if (change.getVerb().equals("INSERT") && !rows.isEmpty()) {
                // The key of the last row an INSERT gives is the connection's @@IDENTITY.
                for (Column c : columnsOf(scriptName, rows)) {
                    // Only key columns are read, and only from the last row. With several key
                    // columns, each one overwrites @@IDENTITY in turn, so the last one found is
                    // kept. A multi-valued key is joined with commas before conversion.
                    Vector v = c.isKey() ? ((Session2) rows.lastElement()).getValues(c.getName(), false) : null;
                    if (v != null) {
                        this.stateStore.put("@@IDENTITY", new ValueConverter().convert(String.join(",", v), c.getDataType(), c.getScale()));
                    }
                }
            }
            // A data change gives an affected-row count equal to the number of rows the operation
            // returned, and no row data.
            return new ResultFactory(this, options).setAffectedRows(rows.size()).build();
        }
        Column[] columns = columnsOf(scriptName, rows);
        Vector<Vector<Object>> data = new Vector<Vector<Object>>();
        ValueConverter converter = new ValueConverter();
        for (Object r : rows) {
            Vector<Object> values = new Vector<Object>();
            for (Column c : columns) {
                Vector v = ((Session2) r).getValues(c.getName(), false);
                // A pseudo column missing from a row takes the input's value. For example, the
                // input Id=5 fills Id in every row that lacks it.
                if (v == null && pseudo.contains(c.getName())) {
                    v = input.getValues(c.getName(), false);
                }
                String text = v == null ? null : String.join(",", v);
                // Multiple values are joined with commas. Empty text becomes null unless the
                // column is VARCHAR, so an empty INTEGER cell is null instead of a conversion of
                // "", while an empty VARCHAR text still goes to the converter.
                values.add(text == null || (text.isEmpty() && c.getDataType() != java.sql.Types.VARCHAR)
                        ? null : converter.convert(text, c.getDataType(), c.getScale()));
            }
            data.add(values);
        }
        return new ResultFactory(this, options).setData(columns, data).build();
    }

    /**
     * The script's output columns (and a table's inputs, its pseudo columns) as its header types
     * them, else the attributes of its rows as text.
     */
    private Column[] columnsOf(String file, Vector rows) {
        List<Column> columns = new ArrayList<Column>();
        // The file name must contain a dot; otherwise lastIndexOf gives -1 and substring throws.
        // For example, "Orders.rsd" gives the table "Orders".
        String table = file.substring(0, file.lastIndexOf('.'));
        ResourceConfig resource = findConfig(getRoot(), getScope(), file, false);
        for (PropertyBag row : resource == null ? new ArrayList<PropertyBag>() : resource.config.header.getParameters()) {
            String kind = row.getString("info:type");
            // Because && binds tighter than ||, OUTPUT parameters always count, while INPUT
            // parameters count only for .rsd files. The "*" row is skipped in either case.
            if (("OUTPUT".equalsIgnoreCase(kind) || "INPUT".equalsIgnoreCase(kind) && file.endsWith(".rsd"))
                    && !"*".equals(row.getString("info:name"))) {
                int type = MetaUtils.getTypeId(row.getString("info:datatype"));
                // Size defaults to 2000, and precision defaults to the size. Nullable defaults to
                // the opposite of iskey, so a key column without info:isnullable is non-nullable.
                int size = StringUtils.toInt(row.getString("info:columnsize"), 2000);
                boolean key = StringUtils.toBoolean(row.getString("info:iskey"), false);
                // Each column's index is its position in the list, starting at 0.
                columns.add(new Column(columns.size(), null, null, table, row.getString("info:name"), type, 0, size,
                        StringUtils.toInt(row.getString("info:precision"), size), StringUtils.toInt(row.getString("info:scale"), 0),
                        false, false, false, StringUtils.toBoolean(row.getString("info:isnullable"), !key),
                        StringUtils.toBoolean(row.getString("info:isreadonly"), false), key, false,
                        row.getString("info:description"), null, null));
            }
        }
        // Without typed header columns, the columns are the union of every row's attribute names
        // in first-seen order, each one VARCHAR of size 2000. For example, rows with {a,b} and
        // {b,c} give a, b, c.
        if (columns.isEmpty()) {
            java.util.Set<String> names = new java.util.LinkedHashSet<String>();
            for (Object r : rows) {
                names.addAll(((Session2) r).getKeys());
            }
            for (String n : names) {
                columns.add(new Column(n, java.sql.Types.VARCHAR, 2000));
            }
        }
        return columns.toArray(new Column[0]);
    }

    @Override
    public String getProperty(String name) {
        return this.settings.getString(name);
    }

    @Override
    public void setProperty(String name, Object value) {
        this.settings.setValue(name, value == null ? null : value.toString());
    }

    @Override
    public List<String> getPropertyNames() {
        // Returns a new list, so changing it leaves the settings untouched.
        List<String> names = new ArrayList<String>();
        for (String k : this.settings.getKeys()) {
            names.add(k);
        }
        return names;
    }

    public PropertyBag getSettings() {
        return this.settings;
    }

    public FunctionCatalog getFunctions() {
        return this.functions;
    }

    @Override
    public StatementEngine getEngine(boolean create) {
        return this.engine;
    }

    public OperationRegistry getRegistry() {
        return this.registry;
    }

    public ScriptLibrary getLibrary() {
        return new ScriptLibrary(getRoot(), this);
    }

    public Map<String, Vector> getFeedCache() {
        return this.feedCache;
    }

    public Map<String, String> getProfile() {
        return this.profile;
    }

    @Override
    public StateStore getStateStore() {
        return this.stateStore;
    }

    @Override
    public TableSession getSession() {
        return this.tableSession;
    }

    @Override
    public Logger getLogger() {
        return this.logger;
    }

    @Override
    public String getHashCode() {
        // Built from the identity hash in hex, so it tells connection objects apart regardless of
        // any equals override.
        return Integer.toHexString(System.identityHashCode(this));
    }

    @Override
    public String getConnectionObject() {
        return toString();
    }

    /** A driver connection is made from its URL and properties, not read from a file. */
    @Override
    public String getFilePath() {
        return null;
    }

    @Override
    public String getRoot() {
        return getProperty("Location");
    }

    @Override
    public int getScope() {
        return 3;
    }

    @Override
    public ResourceConfig findConfig(String root, int scope, String name, boolean anyType) {
        // The library is built for the given root, which is not necessarily getRoot.
        ScriptLibrary library = new ScriptLibrary(root, this);
        // With anyType, the name is given without an extension and .rsd is tried before .rsb;
        // otherwise the name must carry its own extension. For example, "Orders" with anyType
        // finds Orders.rsd, or else Orders.rsb.
        ScriptEntry entry = anyType ? library.find(name + ".rsd", scope) : library.find(name, scope);
        if (entry == null && anyType) {
            entry = library.find(name + ".rsb", scope);
        }
        // The config is loaded only once an entry is found; null means the script was not found.
        return entry == null ? null : new ResourceConfig(entry, library.loadConfig(entry));
    }

    @Override
    public List<TableInfo> findTables(String catalog, String schema, String table) throws Exception {
        List<TableInfo> found = new ArrayList<TableInfo>();
        for (TableInfo t : this.provider.getTables(catalog, schema, table, null)) {
            // The provider's list is filtered again to names equal to table ignoring case, so
            // "orders" keeps "Orders" but drops "Orders2".
            if (StringUtils.equalsIgnoreCase(t.getName(), table)) {
                found.add(t);
            }
        }
        return found;
    }

    @Override
    public TableList getTables(String catalog, String schema, String table, boolean hidden) throws Exception {
        return listOf(catalog, schema, table, "TABLE", hidden);
    }

    @Override
    public TableList getViews(String catalog, String schema, String table, boolean hidden) throws Exception {
        return listOf(catalog, schema, table, "VIEW", hidden);
    }

    private TableList listOf(String catalog, String schema, String table, String type, boolean hidden) throws Exception {
        TableList list = new TableList();
        for (TableInfo t : this.provider.getTables(catalog, schema, table, new String[] {type})) {
            // Hidden tables are kept only when hidden is true.
            if (hidden || !t.isHidden()) {
                list.add(t);
            }
        }
        return list;
    }

    @Override
    public void log(int level, LogCategory category, String message) {
        RequestContext.super.log(level, category, message);
    }

    @Override
    public TableInfo[] getTableMetadata(String catalog, String schema, String table) throws Exception {
        return this.provider.getTables(catalog, schema, table, null);
    }

    @Override
    public ProcedureInfo[] getProcedureMetadata(String catalog, String schema, String procedure) throws Exception {
        return this.provider.getProcedures(catalog, schema, procedure);
    }

    /** TestConnectionOp names a registered operation: its class is the option's value. */
    @Override
    public Object getOptionValue(ConnectionOption option) {
        Object value = ConnectionImpl.super.getOptionValue(option);
        // Only a TestConnectionOp with a value is changed. Its value is read as an operation name,
        // and the operation's class is returned in place of the name. An unknown name throws
        // instead of returning null.
        if (option == ConnectionOption.TestConnectionOp && value != null) {
            Authenticator op = this.registry.getOperation(value.toString());
            if (op == null) {
                throw ErrorFactory.create(ErrorCategory.RSB, "The operation [{0}] was not found.", value);
            }
            return op.getClass();
        }
        return value;
    }

    /** The store of the staged batch tables and the results of their rows. */
    public BatchResults getBatchResults() {
        // Each call builds a new object, so callers share nothing through these getters.
        return new BatchResults(this);
    }

    /** The converter of values staged in batch tables. */
    public ValueConverter getBatchConverter() {
        return new ValueConverter();
    }

    /** The converter of values bound to statements. */
    public ValueConverter getValueConverter() {
        return new ValueConverter();
    }

    /** A batch of parameterised statements on the table, run on this connection. */
    public BatchExecutor createBatch(String table) {
        return new BatchExecutor(this);
    }

    /** A batch of parameterised statements, run on this connection. */
    public BatchExecutor createBatchExecutor(String sql) {
        return new BatchExecutor(this);
    }

    /** The functions the connection's source resolves itself. */
    public FunctionRegistry getFunctionRegistry() {
        return new FunctionRegistry(this.provider);
    }

    /** The value of a session value (@@IDENTITY), or null. */
    public Object getSessionValue(String name) {
        // The name is upper-cased, so "@@identity" reads the value stored under "@@IDENTITY". A
        // null name throws NullPointerException.
        return this.stateStore.get(name.toUpperCase());
    }

    @Override
    public TableRow[] query(String catalog, String schema, String table) throws Exception {
        List<TableRow> rows = new ArrayList<TableRow>();
        // Gives one row per table the provider returns. Each row holds the table's name plus every
        // key of the first header parameter in the table's script. A table with no script or an
        // empty header gets only its name.
        for (TableInfo t : this.provider.getTables(catalog, schema, table, null)) {
            TableRow row = new TableRow();
            row.setValue("name", t.getName());
            ResourceConfig rc = findConfig(getRoot(), getScope(), t.getName(), false);
            List<PropertyBag> header = rc == null ? null : rc.config.header.getParameters();
            if (header != null && !header.isEmpty()) {
                for (String key : header.get(0).getKeys()) {
                    row.setValue(key, header.get(0).getString(key));
                }
            }
            rows.add(row);
        }
        return rows.toArray(new TableRow[0]);
    }
}
