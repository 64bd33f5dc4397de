/*
 * Picks out the statements that have their own executors and supplies the rows a SELECT's table
 * yields. execute tests a statement against each case in a fixed order and returns null when none
 * applies. source resolves a table through INFORMATION_SCHEMA, memory tables, staged batch
 * results, session temporary tables and finally the provider. A static map, weakly keyed by
 * connection, holds snapshot contexts for each query text and parameter set.
 */
package DravoDor;

/**
 * The statements the engine hands to the classes that answer them: CREATE SCHEMA, SHOW (ShowExecutor),
 * INSERT from a select or a VALUES list (BatchInsertCommand), the INFORMATION_SCHEMA tables, staged
 * batch tables and identity queries.
 */
final class StatementRouter {
    private StatementRouter() {
    }

    /**
     * Weak keys let an entry go once its connection is no longer strongly referenced elsewhere;
     * synchronizedMap guards computeIfAbsent and the other calls on the outer map.
     */
    private static final java.util.Map<DriverConnection, java.util.Map<String, BaseContext>> SNAPSHOTS =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<DriverConnection, java.util.Map<String, BaseContext>>());

    /**
     * With Snapshot=true a SELECT on a table reads a snapshot: the rows the first run of the same
     * query gave on the connection.
     */
    private static EngineResult snapshot(DriverConnection connection, BaseContext context, ColumnList parameters) throws Exception {
        java.util.Map<String, BaseContext> kept = SNAPSHOTS.computeIfAbsent(connection, c -> new java.util.HashMap<String, BaseContext>());
        // The key is the SQL text followed by each parameter's name and value, so the same query
        // with other values gets its own snapshot; for example, the SQL text with @a set to 1 keys
        // as that text plus |@a=1.
        String key = context.getOptions().getQuery().getSql();
        for (int i = 0; parameters != null && i < parameters.size(); i++) {
            key += "|" + parameters.get(i).getName() + "=" + parameters.get(i).getValue();
        }
        TableSnapshotQuery query = new TableSnapshotQuery();
        query.init(connection, context.getOptions().getQuery(), parameters, kept.get(key));
        // A key already kept replays its stored context through SnapshotEngine; otherwise the
        // query runs live and initialises with a null kept context.
        EngineResult result = kept.containsKey(key)
                ? new SnapshotEngine(connection, null).execute(kept.get(key), parameters, 0) : query.executeQuery();
        // The query's statement is stored after every run, including a replay, replacing what the
        // key held.
        kept.put(key, query.getStatement());
        return result;
    }

    /** Whether the statement at the tokenizer is one of these. */
    static boolean handles(Tokenizer p) {
        // The peek tells CREATE SCHEMA apart from other CREATE statements; SHOW needs only its
        // first token.
        return (p.current().is("CREATE") && p.peek().is("SCHEMA")) || p.current().is("SHOW");
    }

    /**
     * Builds a ShowCommand for SHOW and otherwise a CreateSchemaStatement, so callers check
     * handles first. Runtime exceptions pass through unchanged, and checked ones are wrapped by
     * ErrorFactory.
     */
    static Input parse(Tokenizer p) {
        try {
            if (p.current().is("SHOW")) {
                return new ShowCommand(p, null);
            }
            return new CreateSchemaStatement(p, null);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw ErrorFactory.wrap(e);
        }
    }

    /**
     * Every projected column is VARCHAR of length 512, even for numeric-looking ones such as ID or
     * ORDINAL_POSITION.
     */
    private static ProjectedColumn[] columns(String... names) {
        ProjectedColumn[] columns = new ProjectedColumn[names.length];
        for (int i = 0; i < names.length; i++) {
            columns[i] = new ProjectedColumn(names[i], java.sql.Types.VARCHAR, 512);
        }
        return columns;
    }

    /**
     * The rows a SELECT reads: an INFORMATION_SCHEMA table's (SCHEMATA, COLLATIONS, PARAMETERS), a
     * temporary table's of the connection (ErrorInfo), else the metadata provider's.
     */
    static EngineResult source(DriverConnection connection, ParseOptions options, ColumnList parameters) throws Exception {
        // A null target, meaning a query without a table, skips the INFORMATION_SCHEMA, staged and
        // session lookups.
        DataSource table = options.getQuery().getTarget();
        if (table != null && "INFORMATION_SCHEMA".equalsIgnoreCase(table.getSchema())) {
            // The schema and table names compare without case, so information_schema.schemata
            // matches; DB_DEFINITIONS gives the same five columns as SCHEMATA.
            String name = table.getTableName().toUpperCase();
            if (name.equals("SCHEMATA") || name.equals("DB_DEFINITIONS")) {
                return new SchemaListQuery(new MetadataNode(connection), columns("CATALOG_NAME", "SCHEMA_NAME",
                        "DEFAULT_CHARACTER_SET_NAME", "DEFAULT_COLLATION_NAME", "SQL_PATH")).execute();
            }
            if (name.equals("COLLATIONS")) {
                return new CollationInfoTable(columns("COLLATION_NAME", "CHARACTER_SET_NAME", "ID", "IS_DEFAULT",
                        "IS_COMPILED", "SORTLEN")).getData();
            }
            if (name.equals("PARAMETERS")) {
                return new ProcedureColumnsExecutor(new MetadataConnection(connection), columns("SPECIFIC_CATALOG",
                        "SPECIFIC_SCHEMA", "SPECIFIC_NAME", "ORDINAL_POSITION", "PARAMETER_MODE", "PARAMETER_NAME",
                        "DATA_TYPE", "CHARACTER_MAXIMUM_LENGTH", "CHARACTER_OCTET_LENGTH", "NUMERIC_PRECISION",
                        "NUMERIC_SCALE", "CHARACTER_SET_NAME", "COLLATION_NAME", "DTD_IDENTIFIER", "ROUTINE_TYPE")).listRows();
            }
            if (name.equals("ROUTINES")) {
                return routines(connection);
            }
            if (name.equals("INDEXES")) {
                return indexes(connection);
            }
        }
        // Any other INFORMATION_SCHEMA name, and every other table, falls through these lookups in
        // order: the first one that yields a result wins, and the provider comes last.
        if (new MemoryTables(connection).contains(table)) {
            return new MemoryTables(connection).open(table);
        }
        // Staged batch results are tried only for bulk names; when open finds nothing, the lookup
        // goes on.
        if (table != null && TableNames.isBulkName(table.getTableName())) {
            EngineResult staged = connection.getBatchResults().open(table.getTableName());
            if (staged != null) {
                return staged;
            }
        }
        EngineResult temporary = table == null ? null : connection.getSession().read(table, connection, options);
        if (temporary != null) {
            return temporary;
        }
        return connection.getProvider().execute(new ContextWrapper(connection, options), parameters, 0);
    }

    /** INFORMATION_SCHEMA.ROUTINES: a row for each procedure of the metadata provider. */
    private static EngineResult routines(DriverConnection connection) throws Exception {
        // The names and each row's values line up by index, so both arrays must keep the same 14
        // entries in the same order.
        String[] names = {"ROUTINE_SCHEMA", "ROUTINE_NAME", "SPECIFIC_NAME", "ROUTINE_TYPE", "ROUTINE_DEFINITION",
            "DEFINER", "CREATED", "LAST_ALTERED", "SECURITY_TYPE", "SQL_MODE", "ROUTINE_COMMENT",
            "CHARACTER_SET_CLIENT", "COLLATION_CONNECTION", "DATABASE_COLLATION"};
        java.util.List<PropertyBag> rows = new java.util.ArrayList<PropertyBag>();
        for (ProcedureInfo procedure : connection.getProvider().getProcedures(null, null, null)) {
            PropertyBag row = ParameterFactory.create();
            // The procedure name fills both ROUTINE_NAME and SPECIFIC_NAME, while CREATED and
            // LAST_ALTERED stay null.
            String[] values = {procedure.getSchema(), procedure.getName(), procedure.getName(), "PROCEDURE", "",
                "", null, null, "DEFINER", "", procedure.getDescription(), "utf8", "utf8_general_ci", "utf8_general_ci"};
            for (int i = 0; i < names.length; i++) {
                row.setValue(names[i], values[i]);
            }
            rows.add(row);
        }
        return new ListResult(new MetadataNode(connection), rows, columns(names));
    }

    /** The table that keeps the index metadata of the connection. */
    private static final DataSource INDEX_CACHE = DataSource.builder(null, null, "#INDEXES").build();

    /**
     * INFORMATION_SCHEMA.INDEXES: the indexes of the metadata provider, kept in the index metadata
     * table (IndexInfoTable) and read back from it sorted by catalog, schema, table and column. With
     * CacheMetadata=true the kept rows answer until the connection closes.
     */
    private static EngineResult indexes(DriverConnection connection) throws Exception {
        IndexInfoTable cache = new IndexInfoTable(INDEX_CACHE);
        // Without metadata caching, the rows are fetched and written on every query; with caching,
        // only while the #INDEXES table does not exist yet.
        if (!connection.getMetadataCache().isEnabled() || !cache.exists(connection)) {
            java.util.List<Object[]> rows = new java.util.ArrayList<Object[]>();
            java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
            // A null array from the provider yields no rows, but the empty list is still written.
            IndexInfoRow[] found = connection.getProvider().getIndexes(null, null, null);
            for (int i = 0; found != null && i < found.length; i++) {
                IndexInfoRow r = found[i];
                String extra = null;
                // A Map extra is flattened into key=value pairs joined by semicolons in the map's
                // iteration order, so {fill=80, pad=on} becomes fill=80;pad=on; any other extra is
                // stored as null.
                if (r.getExtra() instanceof java.util.Map) {
                    StringBuilder sb = new StringBuilder();
                    for (Object e : ((java.util.Map) r.getExtra()).entrySet()) {
                        sb.append(sb.length() > 0 ? ";" : "").append(((java.util.Map.Entry) e).getKey()).append('=')
                                .append(((java.util.Map.Entry) e).getValue());
                    }
                    extra = sb.toString();
                }
                // Each stored row starts with the provider's position i and ends with the extra
                // text and a fetch time that all rows of one build share.
                rows.add(new Object[] {i, r.getOrdinal(), r.getCatalogName(), r.getSchemaName(), r.getTableName(),
                    r.getColumnName(), r.getIndexName(), r.getSortOrder(), r.isUnique(), r.isPrimaryKey(), r.getType(), extra, now});
            }
            cache.write(connection, rows);
        }
        // The rows are read into an array, and the result is closed in finally even if
        // readIndexRows throws.
        EngineResult kept = cache.read(connection);
        IndexInfoRow[] sorted;
        try {
            sorted = cache.readIndexRows(kept);
        } finally {
            kept.close();
        }
        // Only ten stored fields are returned; the position, the extra text and the timestamp are
        // left out.
        String[] names = {"TABLE_CATALOG", "TABLE_SCHEMA", "TABLE_NAME", "COLUMN_NAME", "INDEX_NAME", "ORDINAL_POSITION",
            "SORT_ORDER", "IS_UNIQUE", "IS_PRIMARY", "INDEX_TYPE"};
        java.util.List<PropertyBag> result = new java.util.ArrayList<PropertyBag>();
        for (IndexInfoRow r : sorted) {
            PropertyBag row = ParameterFactory.create();
            String[] values = {r.getCatalogName(), r.getSchemaName(), r.getTableName(), r.getColumnName(), r.getIndexName(),
                String.valueOf(r.getOrdinal()), r.getSortOrder(), String.valueOf(r.isUnique()), String.valueOf(r.isPrimaryKey()),
                String.valueOf(r.getType())};
            for (int i = 0; i < names.length; i++) {
                row.setValue(names[i], values[i]);
            }
            result.add(row);
        }
        return new ListResult(new MetadataNode(connection), result, columns(names));
    }

    /** The length SHOW gives the text columns of query results. */
    private static final int SHOW_COLUMN_LENGTH = 255;

    /** Whether the select reads no table and asks for @@IDENTITY or SCOPE_IDENTITY(). */
    private static boolean isIdentityQuery(SelectStatement select) {
        // A FROM clause rules the query out at once; otherwise one matching item anywhere in the
        // select list is enough.
        if (select.getFrom() != null) {
            return false;
        }
        for (Object item : select.getSelectList()) {
            ExpressionBase e = ((SelectItem) item).getExpression();
            if ((e instanceof ParameterExpression && ((ParameterExpression) e).getName().equalsIgnoreCase("@IDENTITY"))
                    || (e instanceof FunctionCall && ((FunctionCall) e).getName().equalsIgnoreCase("SCOPE_IDENTITY"))) {
                return true;
            }
        }
        return false;
    }

    /** The result of the statement, or null when it is none of these. */
    static EngineResult execute(DriverConnection connection, BaseContext context, ColumnList parameters) throws Exception {
        // The order of these checks decides which handler wins when several could apply; for
        // example, a batch change to a memory table goes to MemoryTables.
        Input statement = context.getOptions().getQuery().getStatement();
        // A context of type SnapshotEngine.Taking skips this branch and goes on through the checks
        // below.
        if (statement instanceof SelectStatement && statement.getTable() != null && connection.getBooleanProperty("Snapshot", false)
                && !(context instanceof SnapshotEngine.Taking)) {
            return snapshot(connection, context, parameters);
        }
        if (statement instanceof DataChangeStatement && new MemoryTables(connection).contains(statement.getTable())) {
            EvalContext eval = new EvalContext(connection.getSettings(), connection.getFunctions());
            eval.setParameters(parameters);
            return new MemoryTables(connection).change((DataChangeStatement) statement, eval);
        }
        // Each command runs through the StatementBase sequence, and setConnection must come before
        // run because it also builds the command settings.
        if (statement instanceof DataChangeStatement && ((DataChangeStatement) statement).isBatch()) {
            BatchInsertCommand insert = new BatchInsertCommand();
            insert.setConnection(connection);
            insert.setStatement(new ParserNode(context.getOptions().getQuery()));
            insert.setParameters(parameters);
            return insert.run();
        }
        if (statement instanceof Updategrams) {
            SyncStatement sync = new SyncStatement();
            sync.setConnection(connection);
            sync.setStatement(new ParserNode(context.getOptions().getQuery()));
            sync.setParameters(parameters);
            return sync.run();
        }
        if (statement instanceof ValuesList) {
            return ((ValuesList) statement).read(connection, parameters);
        }
        if (statement instanceof SelectStatement && isIdentityQuery((SelectStatement) statement)) {
            IdentityQueryCommand identity = new IdentityQueryCommand();
            identity.setConnection(connection);
            identity.setStatement(new ParserNode(context.getOptions().getQuery()));
            identity.setParameters(parameters);
            return identity.run();
        }
        if (statement instanceof ShowCommand) {
            // SHOW reports against the connection's default schema, with text columns of length
            // 255.
            ShowExecutor show = new ShowExecutor(new ServerCatalog(connection), new TableProvider(connection), SHOW_COLUMN_LENGTH);
            show.setDatabase(connection.getDefaultSchema());
            show.setRequest(context.getOptions().getQuery());
            return show.execute();
        }
        if (statement instanceof CreateSchemaStatement) {
            // CREATE SCHEMA runs for its effect and answers with zero affected rows.
            statement.execute(new ExecutionContext(connection, parameters));
            return new ResultFactory(connection, context.getOptions()).setAffectedRows(0).build();
        }
        // Null tells StatementEngine to try its own branches.
        return null;
    }
}
