package DravoDor;

/**
 * The statements the engine hands to the classes that answer them: CREATE SCHEMA, SHOW, the
 * INFORMATION_SCHEMA tables and identity queries.
 */
final class StatementRouter {
    private StatementRouter() {
    }

    private static final java.util.Map<DriverConnection, java.util.Map<String, BaseContext>> SNAPSHOTS =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<DriverConnection, java.util.Map<String, BaseContext>>());

    /**
     * With Snapshot=true a SELECT on a table reads a snapshot: the rows the first run of the same
     * query gave on the connection.
     */
    private static ConnectionContext2 snapshot(DriverConnection connection, BaseContext context, ColumnList parameters) throws Exception {
        java.util.Map<String, BaseContext> kept = SNAPSHOTS.computeIfAbsent(connection, c -> new java.util.HashMap<String, BaseContext>());
        String key = context.getOptions().getQuery().getSql();
        for (int i = 0; parameters != null && i < parameters.size(); i++) {
            key += "|" + parameters.get(i).getName() + "=" + parameters.get(i).getValue();
        }
        TableSnapshotQuery query = new TableSnapshotQuery();
        query.init(connection, context.getOptions().getQuery(), parameters, kept.get(key));
        ConnectionContext2 result = kept.containsKey(key)
                ? new SnapshotEngine(connection, null).execute(kept.get(key), parameters, 0) : query.executeQuery();
        kept.put(key, query.getStatement());
        return result;
    }

    /** Whether the statement at the tokenizer is one of these. */
    static boolean handles(Tokenizer p) {
        return p.current().is("CREATE") && p.peek().is("SCHEMA");
    }

    static Input parse(Tokenizer p) {
        try {
            return new CreateSchemaStatement(p, null);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw ErrorFactory.wrap(e);
        }
    }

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
    static ConnectionContext2 source(DriverConnection connection, ParseOptions options, ColumnList parameters) throws Exception {
        DataSource table = options.getQuery().getTarget();
        if (table != null && "INFORMATION_SCHEMA".equalsIgnoreCase(table.getSchema())) {
            String name = table.getTableName().toUpperCase();
            if (name.equals("SCHEMATA")) {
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
        }
        ConnectionContext2 temporary = table == null ? null : connection.getSession().read(table, connection, options);
        if (temporary != null) {
            return temporary;
        }
        return connection.getProvider().execute(new ContextWrapper(connection, options), parameters, 0);
    }

    /** The result of the statement, or null when it is none of these. */
    static ConnectionContext2 execute(DriverConnection connection, BaseContext context, ColumnList parameters) throws Exception {
        Input statement = context.getOptions().getQuery().getStatement();
        if (statement instanceof PagingSpec && statement.getTable() != null && connection.getBooleanProperty("Snapshot", false)
                && !(context instanceof SnapshotEngine.Taking)) {
            return snapshot(connection, context, parameters);
        }
        if (statement instanceof CreateSchemaStatement) {
            statement.execute(new ExecutionContext(connection, parameters));
            return new ResultFactory(connection, context.getOptions()).setAffectedRows(0).build();
        }
        return null;
    }
}
