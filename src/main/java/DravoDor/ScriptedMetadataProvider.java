/*
 * Answers metadata queries (tables, columns, procedures and their parameters) and runs statements
 * from a library of script files plus a built-in table list, and merges the results with an
 * optional delegate provider held by the base class. Table scripts end in ".rsd" and procedure
 * scripts in ".rsb". Both getTables and getColumns read scripts directly only when the
 * connection's metadata cache is off or there is no delegate. execute finds the matching script
 * through getScriptInfo, which stores its result in the parse options under "@scriptinfo" so later
 * lookups on the same options reuse it. Stored-procedure calls check their arguments against the
 * procedure signature before the script runs.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Transaction, batch and catalog calls go to the inherited delegate when one is set. Without a
 * delegate, the void ones do nothing, while catalog and schema listing raise errors.
 */
public class ScriptedMetadataProvider extends BaseMetadataProvider implements MetadataProvider, TableInfoProvider, SchemaSelector {

    /**
     * Read once in the constructor. loadTables and loadStandardTables use these to decide whether
     * a caller's catalog or schema may replace the connection default. addProcedureParameters and
     * listCatalogsAndSchemas read the same options from the connection again instead of using
     * these fields.
     */
    private boolean supportsMultipleCatalogs;
    private boolean supportsMultipleSchemas;

    /**
     * Both arguments go through ConnectionImpl casts, so the props object must be a ConnectionImpl
     * or construction fails with a ClassCastException. Options missing from the connection count
     * as false.
     */
    public ScriptedMetadataProvider(ConnectionProps props, MetadataSource source) {
        super((ConnectionImpl) props, source);
        supportsMultipleCatalogs = ((ConnectionImpl)props).getOption(
                ConnectionOption.SupportsMultipleCatalogs, false);
        supportsMultipleSchemas = ((ConnectionImpl)props).getOption(
                ConnectionOption.SupportsMultipleSchemas, false);
    }

    @Override
    public boolean isReady() throws Exception {
        // With no delegate, only scripts serve requests, so the provider reports itself ready at
        // once.
        if (delegate != null)
            return delegate.isReady();
        return true;
    }

    /**
     * When there is no delegate, auto-commit, begin, commit, rollback and isolation changes are
     * silently ignored, because nothing here holds a transaction.
     */
    @Override
    public void setAutoCommit(boolean autoCommit) throws Exception {
        if (delegate != null)
            delegate.setAutoCommit(autoCommit);
    }

    @Override
    public void beginTransaction() throws Exception {
        if (delegate != null)
            delegate.beginTransaction();
    }

    @Override
    public void commit() throws Exception {
        if (delegate != null)
            delegate.commit();
    }

    @Override
    public void rollback() throws Exception {
        if (delegate != null)
            delegate.rollback();
    }

    @Override
    public void setIsolationLevel(int level) throws Exception {
        if (delegate != null)
            delegate.setIsolationLevel(level);
    }

    /**
     * Does nothing, and the delegate is not closed here.
     */
    @Override
    public void close() throws Exception {
    }

    /**
     * Catalog and schema lists come only from the delegate. Without one, an RSB error naming the
     * object kind is thrown rather than an empty array being returned.
     */
    @Override
    public CatalogInfo[] getCatalogs() throws Exception {
        if (delegate != null)
            return delegate.getCatalogs();
        throw ErrorFactory.create(
                ErrorCategory.RSB,
                "Invalid object name '{0}'.",
                new Object[] { "Catalog" });
    }

    @Override
    public SchemaInfo[] getSchemas(String catalog) throws Exception {
        if (delegate != null)
            return delegate.getSchemas(catalog);
        throw ErrorFactory.create(
                ErrorCategory.RSB,
                "Invalid object name '{0}'.",
                new Object[] { "Schema" });
    }

    /**
     * When the cache is on and a delegate exists, the delegate answers alone. Otherwise loadTables
     * scans the scripts, adds the built-in tables, and then appends any delegate tables that are
     * not already listed.
     */
    @Override
    public TableInfo[] getTables(String catalog, String schema,
                                     String table, String[] types) throws Exception {
        if (!connection.getMetadataCache().isEnabled() || delegate == null) {
            return loadTables(catalog, schema, table, types);
        } else {
            return delegate.getTables(catalog, schema, table, types);
        }
    }

    /**
     * Outside the cached path, columns come from table scripts, either every .rsd file when table
     * is null or the one file named "<table>.rsd". The column argument is only passed on to the
     * delegate and does not filter script columns. The whole script scan sits between generator
     * begin and end calls, so schema-file generation is active while scripts are read.
     */
    @Override
    public Column[] getColumns(String catalog, String schema,
            String table, String column) throws Exception {
        if (!connection.getMetadataCache().isEnabled() || delegate == null) {
            // A missing GenerateSchemaFiles value, or the internal override flag, is treated as
            // "Never", which keeps the generator untouched.
            String generateSchemaFiles = connection
                    .getProperty("GenerateSchemaFiles");
            boolean ignoreSchemaFiles = connection.getBooleanProperty(
                    "_ignore_generateschemafiles", false);
            if (StringUtils.isNullOrEmpty(generateSchemaFiles) || ignoreSchemaFiles) {
                generateSchemaFiles = "Never";
            }

            // Records whether begin was called, so the finally block calls end only in that case
            // and exactly once, even when the single-table branch returns early.
            boolean isPushed = false;
            List<Column> schemaColumns = null;
            Hashtable<String, Column> schemaColumnsHash = null;
            try {
                // The generator is started only when generation is not "Never" and it has a folder
                // to write to.
                if (!StringUtils.equalsIgnoreCase("Never", generateSchemaFiles)
                        && getGenerator().getFolder() != null) {
                    getGenerator().begin();
                    isPushed = true;
                }

                // are we supposed to look at every file?
                int scriptTypes = enabledScriptTypes();

                // A full scan runs only when the QueryFullMetadata capability lists "Columns"
                // (ignoring case). Otherwise schemaColumns stays null and the answer comes from
                // the delegate alone.
                if (table == null) {
                    String[] qfmTypes = (String[]) connection
                            .getCapabilityValue(ConnectionOption.QueryFullMetadata);
                    if (StringUtils.indexOfIgnoreCase(qfmTypes, "Columns") > -1) {
                        ScriptLibrary lib = library();
                        schemaColumns = new ArrayList<>();
                        List<PropertyBag> entries = lib.getEntries();
                        for (PropertyBag pb : entries) {
                            String file = pb.getString("rsb:filename");
                            // Only table scripts (".rsd", ignoring case) describe columns.
                            // Procedure scripts in the same library are skipped.
                            if (!StringUtils.endsWith(file, ".rsd", true))
                                continue;

                            // A file can be listed but be missing from the enabled script types,
                            // in which case find returns null. Scripts marked internal in their
                            // raw text are also left out.
                            ScriptEntry entry = lib.find(file,
                                    scriptTypes);
                            if (entry == null || isInternalScript(entry))
                                continue;

                            // The first parameter bag carries the table-level attributes
                            // (other:catalog, other:schema, other:isinternal). An empty list, or a
                            // first bag flagged internal, drops the file.
                            List<PropertyBag> config = lib.getParameters(entry);
                            if (config == null
                                    || config.size() <= 0
                                    || StringUtils.toBoolean(
                                            config.get(0).getString(
                                                    "other:isinternal"), false))
                                continue;

                            String tableCatalog = config.get(0).getString(
                                    "other:catalog");
                            String tableSchema = config.get(0).getString(
                                    "other:schema");
                            // The table name is the file name minus its four-character extension,
                            // so "Orders.rsd" becomes "Orders".
                            String tableName = file.substring(0, file.length() - 4);
                            // An empty filter or an empty script value matches anything; otherwise
                            // the names must be equal ignoring case. For example, a request for
                            // catalog "Sales" includes a script with no catalog, but excludes one
                            // declaring "Hr".
                            if ((StringUtils.isNullOrEmpty(catalog) || StringUtils.isNullOrEmpty(tableCatalog) || StringUtils.equalsIgnoreCase(catalog, tableCatalog)) && (StringUtils.isNullOrEmpty(schema) || StringUtils.isNullOrEmpty(tableSchema) || StringUtils.equalsIgnoreCase(schema, tableSchema))) {
                                addColumns(tableCatalog, tableSchema, tableName, config, schemaColumns);
                                // The hash is rebuilt from scratch over every column gathered so
                                // far each time a table matches. After the loop it holds all
                                // script columns keyed by their lower-case qualified names.
                                if (schemaColumns.size() > 0) {
                                    schemaColumnsHash = new Hashtable<String, Column>();
                                    for (Column schemaCol : schemaColumns) {
                                        schemaColumnsHash.put(qualifiedColumnName(schemaCol), schemaCol);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // In the single-table path, a script that declares no schema takes on the
                    // requested one, so the schema test then passes for any requested schema.
                    StringBuilder fileNameBld = new StringBuilder();
                    fileNameBld.append(table).append(".").append("rsd");
                    ScriptLibrary lib = library();
                    ScriptEntry entry = lib.find(fileNameBld.toString(), scriptTypes);
                    if (entry != null && !isInternalScript(entry)) {
                        List<PropertyBag> config = lib.getParameters(entry);
                        if (config != null
                                && config.size() > 0
                                && !StringUtils.toBoolean(
                                        config.get(0).getString(
                                                "other:isinternal"), false)) {
                            String tableCatalog = config.get(0).getString(
                                    "other:catalog");
                            String tableSchema = config.get(0).getString(
                                    "other:schema");
                            if (StringUtils.isNullOrEmpty(tableSchema))
                                tableSchema = schema;
                            if ((StringUtils.isNullOrEmpty(catalog) || StringUtils.isNullOrEmpty(tableCatalog) || StringUtils.equalsIgnoreCase(catalog, tableCatalog)) && (StringUtils.isNullOrEmpty(schema) || StringUtils.isNullOrEmpty(tableSchema) || StringUtils.equalsIgnoreCase(schema, tableSchema))) {
                                List<Column> lst = new ArrayList<Column>();
                                addColumns(tableCatalog, tableSchema, table, config, lst);
                                // Returns the script's columns alone, without asking the delegate.
                                // The finally block still ends the generator before the method
                                // exits.
                                return lst.toArray(new Column[lst.size()]);
                            }
                        }
                    }
                }
            } finally {
                if (isPushed)
                    getGenerator().end();
            }

            // Reached when no single table script matched, or after a full scan. The delegate is
            // asked with the original arguments.
            Column[] columns = null;
            if (delegate != null) {
                columns = delegate.getColumns(catalog, schema, table, column);
            }

            // Script columns come first. A delegate column is appended only if its qualified
            // lower-case name is not already a script column, so "main.dbo.orders.id" from both
            // sources appears once, as the script's copy.
            if (schemaColumns != null && schemaColumns.size() > 0) {
                if (columns != null && columns.length > 0) {
                    for (Column col : columns) {
                        if (schemaColumnsHash != null) {
                            if (!schemaColumnsHash.containsKey(qualifiedColumnName(col)))
                                schemaColumns.add(col);
                        } else {
                            schemaColumns.add(col);
                        }
                    }
                }
                return schemaColumns.toArray(new Column[schemaColumns.size()]);
            } else {
                // With no script columns, the delegate's result is returned, or an empty array
                // when there is none, so null is never returned on this path.
                if (columns == null)
                    return new Column[0];
                return columns;
            }
        } else {
            return delegate.getColumns(catalog, schema, table, column);
        }
    }

    /**
     * Without a delegate, primary keys and row identifiers come back as null. Table privileges,
     * functions and function columns come back as empty arrays instead.
     */
    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema,
            String table) throws Exception {
        if (delegate != null)
            return delegate.getPrimaryKeys(catalog, schema, table);
        else
            return null;
    }

    @Override
    public RowIdentifierInfo[] getBestRowIdentifier(String catalog,
            String schema, String table, int scope) throws Exception {
        if (delegate != null)
            return delegate.getBestRowIdentifier(catalog, schema, table, scope);
        else
            return null;
    }

    @Override
    public TablePrivilegeInfo[] getTablePrivileges(String catalog,
            String schema, String table) throws Exception {
        if (delegate != null)
            return delegate.getTablePrivileges(catalog, schema, table);
        else
            return new TablePrivilegeInfo[0];
    }

    /**
     * Each enabled .rsb script becomes one procedure row for every catalog and schema pair it
     * applies to. Script rows are sorted, then delegate procedures are appended unsorted and
     * without checking for duplicate names. When scripting is disabled, only delegate procedures
     * are returned.
     */
    @Override
    public ProcedureInfo[] getProcedures(String catalog, String schema,
                                         String procedureNamePattern) throws Exception {
        ProcedureList procedures = new ProcedureList();
        // Filled on first need and reused for every script in this call, because the catalog and
        // schema pairs do not depend on the script.
        SchemaInfo[] items = null;
        if (!owner.getOptions().isScriptingDisabled()) {
            ScriptLibrary lib = library();
            List <PropertyBag> entries = lib.getEntries();
            int scriptTypes = enabledScriptTypes();
            boolean useInputCatSche = connection.getOption(ConnectionOption.UseInputCatAndScheInProcedures, false);
            for (PropertyBag pb : entries) {
                String file = pb.getString("rsb:filename");
                if (!StringUtils.endsWith(file, ".rsb", true))
                    continue;

                ScriptEntry entry = lib.find(file, scriptTypes);
                if (entry == null)
                    continue;

                // Scripts whose header has no definition are not procedures and are skipped.
                ScriptConfig cfg = lib.loadConfig(entry);
                ScriptDefinition rsb = cfg.header.getDefinition();
                if (rsb == null)
                    continue;

                String procedure = null;
                // Entries of type 2, the value enabledScriptTypes uses for built-in scripts, are
                // named by their title with spaces removed, so "Get Orders" becomes "GetOrders".
                // All other entries take the file name without its extension.
                if (2 == entry.type) {
                    // Remove the blank
                    procedure = rsb.title.replace(" ", "");
                } else {
                    // Remove the suffix
                    procedure = stripExtension(file);
                }

                // Get IsHidden value
                boolean isHidden = isHiddenProcedure(rsb);

                // Other parameters
                ArrayList<String> parameters = new ArrayList <String>();
                addProperty(parameters, "IsCDataProvided", "true");
                String storedProcedureType = findProperty(rsb,
                        "StoredProcedureType");
                if (!StringUtils.isNullOrEmpty(storedProcedureType))
                    addProperty(parameters, "StoredProcedureType", storedProcedureType);

                // Check whether we have wildcard output or not
                List<PropertyBag> values = lib.getParameters(entry);
                // Summary bags are skipped. The first output parameter named "*" marks the
                // procedure as having wildcard output, and the scan stops there.
                for (PropertyBag ivalue : values) {
                    String type = ivalue.getString("info:type");
                    if (type != null && type.equalsIgnoreCase("summary"))
                        continue;

                    if (StringUtils.equalsIgnoreCase(type, "output")) {
                        String name = ivalue.getString("info:name");
                        if ("*".equals(name)) {
                            addProperty(parameters, "WildcardOutput", "true");
                            break;
                        }
                    }
                }

                // Check for the procedure name
                boolean nameMatch = true;
                // The pattern is compared as a whole name ignoring case, with no wildcard
                // expansion. Null matches every procedure. A non-matching script still reaches the
                // catalog lookup but adds no row.
                if (procedureNamePattern != null && !StringUtils.equalsIgnoreCase(procedureNamePattern, procedure))
                    nameMatch = false;

                String description = StringUtils.isNullOrEmpty(rsb.description) ? null : rsb.description;
                // If the option is on and the caller gives both catalog and schema, a single row
                // is made under exactly those names. Otherwise there is one row per pair from
                // listCatalogsAndSchemas, so two matching schemas list each procedure twice.
                if (useInputCatSche && !StringUtils.isNullOrEmpty(catalog) && !StringUtils.isNullOrEmpty(schema)) {
                    if (nameMatch)
                        procedures.add(new ProcedureInfo(catalog, schema,
                            procedure, "PROCEDURE", isHidden, description,
                            parameters));
                } else {
                    if (items == null) {
                        items = listCatalogsAndSchemas(catalog, schema);
                    }
                    for (SchemaInfo entry2 : items) {
                        String catalogName = entry2.getCatalog();
                        String schemaName = entry2.getSchema();
                        if (nameMatch) { 
                            procedures.add(new ProcedureInfo(catalogName, schemaName,
                                procedure, "PROCEDURE", isHidden, description,
                                parameters));
                        }
                    }
                }
            }
            procedures.sort();
        }
        List<ProcedureInfo> lst = procedures.toList();
        if (this.delegate != null) {
            // Get all procedures from other metadata providers.
            ProcedureInfo[] procedures2 = this.delegate.getProcedures(catalog, schema,
                    procedureNamePattern);
            if (procedures2 != null)
                for (ProcedureInfo proc2 : procedures2)
                    lst.add(proc2);
        }
        return lst.toArray(new ProcedureInfo[lst.size()]);
    }

    /**
     * Procedure parameters are looked up in up to three ways: an exact name against built-in
     * scripts, every script when the pattern is null, or the pattern as a literal file name.
     * Results found through an exact lookup return at once. Otherwise delegate columns are
     * appended after any script columns.
     */
    @Override
    public ProcedureColumn[] getProcedureColumns(String catalog,
           String schema, String procedureNamePattern) throws Exception {
        String file = null;
        List<ProcedureColumn> columns = new ArrayList <ProcedureColumn>();
        ScriptLibrary lib = library();

        // Exactly match
        if (MetaUtils.isExactName(procedureNamePattern)) {
            StringBuilder fileNameBld = new StringBuilder();
            fileNameBld.append(procedureNamePattern).append(".").append("rsb");
            file = fileNameBld.toString();
            ScriptEntry entry = lib.find(file, 2);
            if (entry != null) {
                List<PropertyBag> values = lib.getParameters(entry);
                if (values != null) {
                    addProcedureParameters(catalog, schema, procedureNamePattern,
                            values, columns);
                    return columns.toArray(new ProcedureColumn[columns.size()]);
                }
            }
        }

        // Retrieve all scripts files
        int scriptTypes = enabledScriptTypes();
        // In the full scan, hidden procedures are left out. Each procedure's parameters are
        // repeated for every catalog and schema pair, so their catalog and schema columns differ
        // between copies.
        if (procedureNamePattern == null) {
            List <PropertyBag> entries = lib.getEntries();
            for (PropertyBag pb : entries) {
                file = pb.getString("rsb:filename");
                if (!StringUtils.endsWith(file, ".rsb", true))
                    continue;

                ScriptEntry entry = lib.find(file, scriptTypes);
                if (entry == null)
                    continue;

                // Read the rsb name if available
                String description = "";
                ScriptConfig config = lib.loadConfig(entry);
                ScriptDefinition rsb = config.header.getDefinition();
                if (rsb == null)
                    continue;
                description = rsb.title;

                String procedure = null;
                // Procedures are named the same way as in getProcedures, so names from both
                // methods line up.
                if (2 == entry.type) {
                    procedure = description.replace(" ", "");
                } else {
                    procedure = stripExtension(file);
                }

                // Skip hidden stored procedure?
                if (isHiddenProcedure(rsb))
                    continue;

                List<PropertyBag> values = lib.getParameters(entry);
                // Recomputed for each script, since the list is built inside the loop.
                SchemaInfo[] items = listCatalogsAndSchemas(catalog, schema);
                if (values != null) {
                    for (SchemaInfo entry2 : items) {
                        String catalogName = entry2.getCatalog();
                        String schemaName = entry2.getSchema();
                        addProcedureParameters(catalogName, schemaName, procedure,
                                values, columns);
                    }
                }
            }
        } else {
            // The pattern is used unchanged as a file name, so "Get%" looks for a file literally
            // named "Get%.rsb".
            StringBuilder fileNameBld = new StringBuilder();
            fileNameBld.append(procedureNamePattern).append(".").append("rsb");
            file = fileNameBld.toString();
            ScriptEntry entry = lib.find(file, scriptTypes);
            if (entry != null) {
                List<PropertyBag> values = lib.getParameters(entry);
                if (values != null) {
                    addProcedureParameters(catalog, schema, procedureNamePattern,
                            values, columns);
                    return columns.toArray(new ProcedureColumn[columns.size()]);
                }
            }
        }

        // Delegate parameters are appended as they are, with no duplicate check against script
        // parameters.
        ProcedureColumn[] columns2 = null;
        if (delegate != null)
            columns2 = delegate.getProcedureColumns(catalog, schema,
                    procedureNamePattern);

        if (columns != null && columns.size() > 0) {
            if (columns2 != null && columns2.length > 0) {
                for (ProcedureColumn col : columns2) {
                    columns.add(col);
                }
            }
            return columns.toArray(new ProcedureColumn[columns.size()]);
        } else {
            if (columns2 == null)
                return new ProcedureColumn[0];
            return columns2;
        }
    }

    @Override
    public ProcedureInfo[] getFunctions(String catalog,
            String schema, String procedureNamePattern) throws Exception {
        if (delegate != null)
            return delegate.getFunctions(catalog, schema,
                    procedureNamePattern);
        else
            return new ProcedureInfo[0];
    }

    @Override
    public ProcedureColumn[] getFunctionColumns(String catalog,
           String schema, String functionNamePattern) throws Exception {
        if (delegate != null)
            return delegate.getFunctionColumns(catalog, schema, functionNamePattern);
        else
            return new ProcedureColumn[0];
    }

    /**
     * Statements go to a script when getScriptInfo finds one, and to the delegate otherwise. Table
     * scripts that declare no methods are not run; their set values are only copied into the parse
     * properties. With neither a script nor a delegate, an error names the procedure or table.
     */
    @Override
    public EngineResult execute(
            BaseContext context,
            ColumnList clist, int depth) throws Exception {
        EngineResult ret = null;
        ParseOptions parseInfo = context.getOptions();
        NodeWrapper node = parseInfo.getQuery();
        // Variable validation runs only for top-level statements, and only when the connection
        // does not disable it and does not allow user variables.
        if (!ResolveDepth.isNested(depth) && !connection.isVariableCheckDisabled() && !connection.getBooleanProperty("AllowUserVariables", false))
            QueryChecks.validateVariables(node, clist, connection.getVariables());

        // Retrieve the script info first based on operation/method and table.
        PropertyBag scriptInfo = getScriptInfo(parseInfo);
        if (scriptInfo != null) {
            // The script's declared methods limit which operations the query node may carry out.
            setAllowedMethods(node, parseMethods(scriptInfo
                    .getString("rsb:methods")));
            String scriptType = scriptInfo.getString("info:scripttype");
            boolean runScript = true;
            // A table script with no methods is treated as a settings holder. Each "set:" value is
            // copied under its bare name, so two values of "set:pagesize" become a two-element
            // String[] under "pagesize".
            if (StringUtils.equalsIgnoreCase("rsd", scriptType)
                    && StringUtils.isNullOrEmpty(scriptInfo.getString("rsb:methods"))) {
                try {
                    Hashtable<String, Object> props = parseInfo.getProperties();
                    String[] keys = scriptInfo.getKeys("set:*");
                    for (String key : keys) {
                        // Remove the prefix "set:"
                        String firstKey = key;
                        int pos = key.indexOf(":");
                        if (pos != -1)
                            firstKey = key.substring(pos + 1);
                        Object value;
                        int values = scriptInfo.getCount(key);
                        if (values > 1) {
                            value = new String[values];
                            for (int i = 0; i < values; i++)
                                ((String[]) value)[i] = scriptInfo.getStringAt(key, i);
                        } else {
                            value = scriptInfo.getString(key);
                        }
                        props.put(firstKey, value);
                    }
                } catch (Exception ex) {
                }
                runScript = false;
            }

            if (runScript) {
                Hashtable<String, Object> parameters = null;
                // System queries that are not procedure calls run the script with an empty
                // parameter table. All other statements have their parameters parsed.
                if (!QueryChecks.isSystemQuery(connection, parseInfo) || QueryChecks.isProcedureCall(
                        parseInfo, connection)) {
                    // For statement type 4 or stored-procedure nodes, the signature exists only
                    // when the context wraps an ExecStatement. Otherwise sig stays null,
                    // validation is skipped, and buildParameters gets null.
                    if (parseInfo.getStatementType() == 4
                            || node.isStoredProcedure()) {
                        ExecStatement sp = null;
                        ProcedureSignature sig = null;
                        if (context instanceof ContextWrapper) {
                            Input owner = ((ContextWrapper) context).getCommand();
                            if (owner != null && owner instanceof ExecStatement) {
                                sp = (ExecStatement) owner;
                                sig = sp.getSignature();

                                // Validate the parameter before the execution
                                if (connection.getBooleanProperty(
                                        "ValidateStoredProcedureParameters",
                                        true))
                                    validateProcedureParameters(sig,
                                            (ExecStatement) ((ContextWrapper) context).getCommand(),
                                            clist);
                            }
                        }
                        
                        parameters = buildParameters(parseInfo,
                                clist, sig);
                    } else {
                        // Both branches build the same parser. Without the RequiresInputArgs
                        // option, it is made lenient.
                        ArgumentParser helper = null;
                        if (connection.getOption(ConnectionOption.RequiresInputArgs, false))
                            helper = new ArgumentParser(connection);
                        else {
                            helper = new ArgumentParser(connection);
                            helper.setLenient(true);
                        }
                        parameters = helper.parse(parseInfo,
                                clist);
                    }
                } else {
                    parameters = new Hashtable<String, Object>();
                }

                // A script result is returned directly and the delegate is never consulted, even
                // when the script returns nothing.
                ret = super.executeScript(context, parseInfo, clist,
                        depth, scriptInfo.getString("info:scriptname"), parameters);
                return ret;
            }
        } 
        
        if (delegate != null) {
            ret = delegate.execute(context, clist, depth);
            return ret;
        }

        // No script ran and there is no delegate. A procedure call gets the stored-procedure
        // error. A settings-only table script gets null. No script at all gets a table error, with
        // a generic message when no table name can be found.
        if (QueryChecks.isProcedureCall(parseInfo, connection) &&
                connection.getBooleanProperty("ValidateStoredProcedureParameters", true)) {
            String tableName = getTableName(parseInfo,
                    parseInfo.getStatementType());
            throw ErrorFactory.create(
                    ErrorCategory.RSB,
                    "<{0}> is not a valid stored procedure.",
                    new Object[] { tableName });
        } else {
            if (scriptInfo == null) {
                String tableName = getTableName(parseInfo,
                        parseInfo.getStatementType());
                if (StringUtils.isNullOrEmpty(tableName))
                    throw ErrorFactory.create(ErrorCategory.RSB,
                           "The table is invalid.");
                else
                    throw ErrorFactory.create(ErrorCategory.RSB,
                           "<{0}> is not a valid table.",
                           new Object[] { tableName });
            } else {
                return null;
            }
        }
    }

    @Override
    public void beginBatch() throws Exception {
        if (delegate != null)
            delegate.beginBatch();
    }

    @Override
    public void endBatch() throws Exception {
        if (delegate != null)
            delegate.endBatch();
    }

    @Override
    public void cancelBatch() throws Exception {
        if (delegate != null)
            delegate.cancelBatch();
    }

    /**
     * Routes through getProcedureInfo, so the pseudo-table check applies to table lookups as well
     * as procedure lookups.
     */
    @Override
    public TableMetadata getTableInfo(ParseOptions options) throws Exception {
        return getProcedureInfo(new ContextWrapper(connection, options));
    }

    @Override
    public TableMetadata getProcedureInfo(BaseContext context) throws Exception {
        PropertyBag scriptInfo = getScriptInfo(context.getOptions());
        // Scripts flagged other:ispseudotable report metadata of kind None. Every other case is
        // answered by the connection's table info provider.
        if (scriptInfo != null && StringUtils.toBoolean(
                scriptInfo.getString("other:ispseudotable"), false)) {
            SimpleTableMetadata ret = new SimpleTableMetadata(MetadataKind.None);
            return ret;
        }
        TableInfoProvider t = connection.getTableInfoProvider();
        return t.getProcedureInfo(context);
    }

    /**
     * Unlike getTableInfo, this skips the script lookup and the pseudo-table check entirely.
     */
    @Override
    public TableMetadata getTableInfoOrDefault(ParseOptions options) throws Exception {
        TableInfoProvider t = connection.getTableInfoProvider();
        if (t != null)
            return t.getTableInfoOrDefault(options);
        else
            return new SimpleTableMetadata(MetadataKind.None);
    }

    /**
     * The schema reaches the delegate only if it is a SchemaSelector; otherwise the call has no
     * effect.
     */
    @Override
    public void setSchema(String schema) throws Exception {
        if (delegate instanceof SchemaSelector)
            ((SchemaSelector) delegate).setSchema(schema);
    }

    /**
     * Runs the built-in ClearCache.rsb script (type 2) with no parameters and throws away the rows
     * it produces. If there is no such script, nothing happens.
     */
    @Override
    public void clearCache() throws Exception {
        ScriptLibrary lib = library();
        ScriptEntry entry = lib.find("ClearCache.rsb",
                2);
        if (entry != null) {
            Hashtable<String, Object> parameters = new Hashtable<String, Object>();
            ScriptRows rows = new ScriptRows();
            lib.execute(lib.createContext(ScriptRequests.create("ClearCache", parameters), rows), entry);
        }
    }

    /**
     * reset and onStatement keep no state and do nothing.
     */
    @Override
    public void reset() throws Exception {
    }

    @Override
    public void onStatement(DataSource source) throws Exception {
    }
    
    /**
     * Subclasses can return a script name for a target. Null makes getScriptInfo fall back to the
     * table name.
     */
    protected String getDefaultScript(DataSource source) {
        return null;
    }

    /**
     * A plain text search for the exact form other:isinternal="true". Other quoting, spacing or
     * letter case is not recognized. Empty or null text counts as not internal.
     */
    private boolean isInternalScript(ScriptEntry entry) {
        if (StringUtils.isNullOrEmpty(entry.text))
            return false;
        else
            return entry.text.contains("other:isinternal=\"true\"");
    }

    private PropertyBag getScriptInfo(ParseOptions parseInfo) throws Exception {
        // Match the specified table to the same name in Library configs.
        PropertyBag scriptInfo = null;
        Hashtable<String, Object> props = parseInfo.getProperties();
        if (props != null && props.containsKey("@scriptinfo"))
            scriptInfo = (PropertyBag) props.get("@scriptinfo");
        else {
            NodeWrapper node = parseInfo.getQuery();
            int type = parseInfo.getStatementType();
            String scriptName = null;
            // A default script for the target takes precedence over the table name.
            if (node.getTarget() != null)
                scriptName = getDefaultScript(node.getTarget());
            if (scriptName == null)
                scriptName = getTableName(parseInfo, type);
            // Only statement type 1 on a non-procedure node uses a table script. For example,
            // "Orders" becomes "Orders.rsd", while a procedure call becomes "Orders.rsb".
            boolean scriptTypeRsd = (type == 1) && !node.isStoredProcedure();
            scriptName += "." + ((scriptTypeRsd) ? "rsd" : "rsb");

            ScriptLibrary lib = library();
            int scriptTypes = enabledScriptTypes();
            ScriptEntry entry = lib.find(scriptName, scriptTypes);
            if (entry != null) {
                // Table scripts get their full header and set values. Procedure scripts get an
                // empty bag, so the catalog and schema check below never rejects them.
                if (scriptTypeRsd) {
                    ScriptConfig config = lib.loadConfig(entry);
                    if (config != null)
                        scriptInfo = buildScriptInfo(config);
                } else
                    scriptInfo = ParameterFactory.create();

                // Applicable?
                if (!StringUtils.isNullOrEmpty(scriptInfo.getString("other:catalog"))
                        && !StringUtils.isNullOrEmpty(node.getTarget().getCatalog())
                        && !StringUtils.equalsIgnoreCase(scriptInfo.getString("other:catalog"),
                                node.getTarget().getCatalog())) {
                    scriptInfo = null;
                } else if (!StringUtils.isNullOrEmpty(scriptInfo
                        .getString("other:schema"))
                        && !StringUtils.isNullOrEmpty(node.getTarget().getSchema())
                        && !StringUtils.equalsIgnoreCase(scriptInfo.getString("other:schema"), node
                                .getTarget().getSchema())) {
                    scriptInfo = null;
                }
            }

            if (scriptInfo != null) {
                // The name includes its extension, and this is the name execute passes to
                // executeScript.
                scriptInfo.setValue("info:scriptname", scriptName);
                scriptInfo.setValue("info:scripttype", scriptTypeRsd ? "rsd"
                        : "rsb");
                if (props == null) {
                    props = new Hashtable<String, Object>();
                    parseInfo.setProperties(props);
                }
                props.put("@scriptinfo", scriptInfo);
            }
        }
        return scriptInfo;
    }

    /**
     * Builds one Column for each output, data or input bag, in list order. The ordinal counts only
     * columns actually emitted, so skipped bags leave no gaps. Table-level facts come from the
     * summary bag, which must come before the column bags for its version and view status to
     * affect them.
     */
    private void addColumns(String catalogName, String schemaName, String tableName,
            List<PropertyBag> config, List<Column> columns) throws MetadataException {
        int ordinal = 0;
        int server_version = -1;
        boolean normalizeProp = connection.getBooleanProperty(
                "Normalizeschema", false);
        TypeConverter converter = connection.getTypeConverter();
        boolean isView = false;
        for (int i = 0; i < config.size(); i++) {
            String other = "false";
            PropertyBag columnInfo = config.get(i);
            boolean isPseudoColumn = false;

            String type = columnInfo.getString("info:type").toUpperCase();
            // The version is read from the first bag, not the summary bag itself. A methods list
            // that resolves to VIEW makes every later column read-only. An invalid methods list
            // throws.
            if (type.equals("SUMMARY")) {
                server_version = StringUtils.toInt(config.get(0)
                        .getString("other:version"), -1);
                String methods = columnInfo
                        .getString("info:methods");
                String tableType = tableTypeFromMethods(methods);
                if (StringUtils.equalsIgnoreCase("VIEW", tableType))
                    isView = true;
                continue;
            }

            // Input bags become pseudo columns. Any other type, such as summary, is skipped.
            if (!type.equals("OUTPUT") && !type.equals("DATA")) {
                if (type.equals("INPUT"))
                    isPseudoColumn = true;
                else
                    continue;
            }

            String name = columnInfo.getString("info:name");

            // this pseudo column should be ignored
            if (name.equalsIgnoreCase("rows@next"))
                continue;

            // OK, is this an array?
            if (name.endsWith("#")) {
                name = name.substring(0, name.length() - 1);
                other = "true";
            }

            String dataTypeS = columnInfo.getString("info:datatype");
            if (StringUtils.isNullOrEmpty(dataTypeS)) {
                dataTypeS = "string";
            }

            String references = columnInfo.getString("info:references");
            // A column that references another counts as keyed for type resolution, even when it
            // is not itself a key.
            boolean keyed = !StringUtils.isNullOrEmpty(references);

            boolean isKey = StringUtils.toBoolean(columnInfo
                    .getString("info:iskey"), false);

            // Nullability defaults to the opposite of iskey. A column counts as unique only when
            // it is both a key and read-only, which includes every key of a view.
            boolean isReadOnly = isView
                    || StringUtils.toBoolean(
                            columnInfo.getString("info:isreadonly"),
                            false);
            boolean isNullable = StringUtils.toBoolean(
                    columnInfo.getString("info:isnullable"),
                    !isKey);
            boolean isUnique = isKey && isReadOnly;

            boolean isAutoKey = StringUtils.toBoolean(
                    columnInfo.getString("info:isdbgenerated"),
                    false);

            String description = columnInfo.getString("info:description");
            if (description == null || description.length() <= 0) {
                description = name;
            }

            int mappedDataType = 0;
            String mappedDataTypeS = mapDataType(dataTypeS);
            int colSize = 0;
            String stringSize = columnInfo
                    .getString("info:columnsize");
            // longvarchar takes the inherited fixed size. Otherwise a missing or unparsable
            // info:columnsize gives -1.
            if (StringUtils.equalsIgnoreCase("longvarchar", dataTypeS)) {
                colSize = longVarcharSize;
            } else {
                colSize = stringSize == null ? -1 : StringUtils.toInt(
                        stringSize, -1);
            }

            int decimalDigits;
            int radix;
            int charOctetLength;
            // When mapDataType returns null, the declared type is still resolved, but the column
            // is reported with type 12 and the "string" priority, zero digits and radix, and an
            // octet length worked out for a string.
            if (mappedDataTypeS == null) {
                mappedDataType = MetaUtils.getTypeId(dataTypeS);
                ValueType valueType;
                try {
                    // Version 20 or above uses resolveType, and anything lower uses
                    // resolveLegacyType. With no summary version, server_version stays -1, so
                    // legacy resolution applies.
                    if (server_version >= 20) {
                        valueType = converter
                                .resolveType(mappedDataType, Integer
                                        .valueOf(colSize), columnInfo
                                        .getString("info:precision"),
                                        columnInfo
                                                .getString("info:scale"),
                                        isKey || keyed);
                    } else {
                        valueType = converter
                                .resolveLegacyType(mappedDataType, Integer
                                        .valueOf(colSize), columnInfo
                                        .getString("info:precision"),
                                        columnInfo
                                                .getString("info:scale"),
                                        isKey || keyed);
                    }
                } catch (Exception ex) {
                    throw ErrorFactory.wrap(ex,
                            ErrorCategory.RSB);
                }
                decimalDigits = 0;
                radix = 0;
                mappedDataTypeS = "string";
                charOctetLength = converter.getCharOctetLength(mappedDataType,
                        valueType.size, valueType.scale, mappedDataTypeS,
                        isKey || keyed);
                mappedDataType = 12;
            } else {
                mappedDataType = MetaUtils
                        .getTypeId(mappedDataTypeS);
                ValueType valueType;
                try {
                    if (server_version >= 20) {
                        valueType = converter
                                .resolveType(mappedDataType, Integer
                                        .valueOf(colSize), columnInfo
                                        .getString("info:precision"),
                                        columnInfo
                                                .getString("info:scale"),
                                        isKey || keyed);
                    } else {
                        valueType = converter
                                .resolveLegacyType(mappedDataType, Integer
                                        .valueOf(colSize), columnInfo
                                        .getString("info:precision"),
                                        columnInfo
                                                .getString("info:scale"),
                                        isKey || keyed);
                    }
                } catch (Exception ex) {
                    throw ErrorFactory.wrap(ex,
                            ErrorCategory.RSB);
                }
                // The resolved size, precision and scale are passed to Column as the octet length
                // and the two following arguments.
                charOctetLength = valueType.size;
                decimalDigits = valueType.precision;
                radix = valueType.scale;
            }

            // With Normalizeschema on, only columns whose info:normalized is explicitly false are
            // dropped. A missing or unparsable value keeps the column, because the default is
            // true.
            if (normalizeProp) {
                String normalize = columnInfo
                        .getString("info:normalized");
                if (StringUtils.isNullOrEmpty(normalize)
                        || StringUtils.toBoolean(normalize, true)) {
                } else
                    continue;
            }

            if (connection.usesUpperCaseNames()) {
                name = name.toUpperCase();
            }

            ArrayList<String> parameters = new ArrayList <String>();
            addProperty(parameters, "IsArray", other);
            addProperty(parameters, "info:type", type);
            if (isPseudoColumn) {
                addProperty(parameters, "IsPseudoColumn", "true");
            }
            String other2 = columnInfo.getString("info:other");
            if (other2 != null) {
                addProperty(parameters, "other", other2);
            }
            String alias = columnInfo.getString("info:alias");
            if (alias != null) {
                addProperty(parameters, "alias", alias);
            }
            String required = columnInfo.getString("info:required");
            if (required != null) {
                addProperty(parameters, "required", required);
            }

            // Save other attributes if applicable (key starts with "info:")
            // that do not include into reserved property keys.
            initReservedInfoKeys();
            keys: {
                String[] keys1 = columnInfo.getKeys("info:*");
                for (int i2 = 0; i2 < keys1.length; i2++) {
                    if (isReservedInfoKey(keys1[i2]))
                        continue;
                    int values = columnInfo.getCount(keys1[i2]);
                    String value;
                    if (values > 1) {
                        StringBuilder sb = new StringBuilder();
                        for (int j = 0; j < values; j++) {
                            if (sb.length() > 0)
                                sb.append(",");
                            sb.append(columnInfo.getStringAt(keys1[i2], j));
                        }
                        value = sb.toString();
                    } else {
                        value = columnInfo.getString(keys1[i2]);
                    }
                    addProperty(parameters, keys1[i2], value);
                }

                keys1 = columnInfo.getKeys("other:*");
                for (int i2 = 0; i2 < keys1.length; i2++) {
                    String value = columnInfo.getString(keys1[i2]);
                    addProperty(parameters, keys1[i2], value);
                }
            }

            // Empty names fall back to connection defaults. Because the parameters themselves are
            // reassigned, later columns of the same table reuse the filled value.
            if (StringUtils.isNullOrEmpty(catalogName))
                catalogName = connection.getDefaultCatalog();
            if (StringUtils.isNullOrEmpty(schemaName))
                schemaName = connection.getDefaultSchema();
            Column col = new Column(ordinal++, catalogName,
                                   schemaName, tableName, name, mappedDataType,
                                   MetaUtils.getTypePriority(mappedDataTypeS), charOctetLength,
                                   decimalDigits, radix, isAutoKey, isUnique,
                                   false, isNullable, isReadOnly, isKey, false,
                                   description, references, parameters);
            columns.add(col);
        }
    }

    /**
     * Cuts at the last dot, so "a.b.rsb" becomes "a.b". A name with no dot, or only a leading dot
     * such as ".rsb", is returned unchanged.
     */
    private String stripExtension(String filename) {
        // Remove the suffix
        int pos = filename.lastIndexOf('.');
        if (pos > 0)
            return filename.substring(0, pos);
        else
            return filename;
    }

    /**
     * Looks for an IsHidden key in the header's other properties, ignoring case. A missing or
     * unparsable value means not hidden.
     */
    private boolean isHiddenProcedure(ScriptDefinition rsb) throws MetadataException {
        // IsHidden?
        boolean isHidden = false;
        if (rsb.otherProperties != null && rsb.otherProperties.size() > 0) {
            for (Enumeration<String> keys = rsb.otherProperties.keys(); keys
                    .hasMoreElements();) {
                String key = keys.nextElement();
                String value = rsb.otherProperties.get(key);
                if (StringUtils.equalsIgnoreCase("IsHidden", key))
                    isHidden = StringUtils.toBoolean(value, false);
            }
        }
        return isHidden;
    }

    /**
     * Returns the value of the first key that equals the name ignoring case, or null when none
     * does.
     */
    private String findProperty(ScriptDefinition rsb, String name)
            throws MetadataException {
        if (rsb.otherProperties != null && rsb.otherProperties.size() > 0) {
            for (Enumeration<String> keys = rsb.otherProperties.keys(); keys
                    .hasMoreElements();) {
                String key = keys.nextElement();
                if (StringUtils.equalsIgnoreCase(name, key))
                    return rsb.otherProperties.get(key);
            }
        }
        return null;
    }

    /**
     * Converts a script's parameter bags into ProcedureColumns. A summary bag renames the
     * procedure for the following bags to its title without spaces, so "List Orders" becomes
     * "ListOrders". The ordinal counts only non-summary bags.
     */
    protected void addProcedureParameters(String catalog, String schema,
            String procedure, List<PropertyBag> paramInfo,
            List<ProcedureColumn> columns) throws MetadataException {
        int ordinal = 0;
        for (PropertyBag entry : paramInfo) {
            String type = entry.getString("info:type");
            if (type != null && type.equalsIgnoreCase("summary")) {
                procedure = StringUtils.replace(entry.getString(
                        "info:title"), " ", "");
                continue;
            }
            String name = entry.getString("info:name");
            String dataTypeS = entry
                    .getString("info:datatype");
            String description = entry
                    .getString("info:description");
            String other = "false";
            boolean isNullable = StringUtils.toBoolean(entry
                    .getString("info:isnullable"), true);
            boolean isRequired = StringUtils.toBoolean(entry
                    .getString("info:required"), false);
            boolean isSensitive = StringUtils.toBoolean(entry
                    .getString("info:issensitive"), false);
            // The same array marker as for table columns: "Ids#" becomes parameter "Ids" with
            // IsArray true.
            if (name.endsWith("#")) {
                other = "true";
                name = name.substring(0, name.length() - 1);
            }

            // Missing sizes default to the string "2000".
            String columnSize = entry.getString("info:columnsize");
            if (columnSize == null || columnSize.length() <= 0) {
                columnSize = "2000";
            }

            // parameter type
            String parameterType;
            // Input bags become IN parameters. All other bags use other:paramType, or
            // RESULT_COLUMN when it is empty.
            if (StringUtils.equalsIgnoreCase(type, "input")) {
                parameterType = "IN";
            } else {
                String paramType2 = entry.getString("other:paramType");
                if (StringUtils.isNullOrEmpty(paramType2)) {
                    paramType2 = "RESULT_COLUMN";
                }
                parameterType = paramType2;
            }

            ArrayList<String> parameters = new ArrayList <String>();
            addProperty(parameters, "IsArray", other);
            addProperty(parameters, "IsCDataProvided", "true");
            String streamInput = entry.getString("info:streaminput");
            if (!StringUtils.isNullOrEmpty(streamInput)) {
                addProperty(parameters, "StreamInput", streamInput);
            }
            
            String streamOutput = entry.getString("info:streamoutput");
            if (!StringUtils.isNullOrEmpty(streamOutput)) {
                addProperty(parameters, "StreamOutput", streamOutput);
            }
            if (StringUtils.equalsIgnoreCase("output", type)) {
                addProperty(parameters, "IsResultOutput", "true");
            }
            // A wildcard "*" parameter is kept but marked hidden.
            if (name.equals("*")) {
                addProperty(parameters, "IsHidden", "true");
            }
            // Enumerated values are read from keys numbered from 1, so a count of 3 joins
            // info:value#1 through info:value#3 into "v1,v2,v3".
            int values = entry.getCount("info:value");
            if (values > 0) {
                StringBuilder sb = new StringBuilder();
                sb.setLength(0);
                for (int i = 1; i <= values; i++) {
                    if (i > 1)
                        sb.append(",");
                    sb.append(entry.getString("info:value#" + i));
                }
                addProperty(parameters, "values", sb.toString());
            }
            String defaultValue = entry.getString("info:default");
            if (defaultValue != null) {
                addProperty(parameters, "default", defaultValue);
            }
            String[] keys = entry.getKeys("other:*");
            for (int i = 0; i < keys.length; i++) {
                String value = entry.getString(keys[i]);
                addProperty(parameters, keys[i], value);
            }

            // The caller's catalog is kept only when it is non-empty and the connection supports
            // multiple catalogs; schemas follow the same rule. The replaced value then carries
            // over to later bags.
            if (StringUtils.isNullOrEmpty(catalog)
                    || !connection.getOption(
                            ConnectionOption.SupportsMultipleCatalogs, false)) {
                catalog = connection.getDefaultCatalog();
            }
            if (StringUtils.isNullOrEmpty(schema)
                    || !connection.getOption(
                            ConnectionOption.SupportsMultipleSchemas, false)) {
                schema = connection.getDefaultSchema();
            }

            ProcedureColumn col = MetaUtils.createParameter(catalog, schema, procedure, name,
                    parameterType, isNullable, isRequired, isSensitive,
                    dataTypeS, columnSize, null, description,
                    ordinal++, parameters);
            columns.add(col);
        }
    }

    /**
     * Lists tables from file and customized .rsd scripts, then built-in definitions, then delegate
     * tables. The lower-case qualified name of each table is kept in tableKeys, so earlier sources
     * win over later ones with the same name.
     */
    private TableInfo[] loadTables(String catalog, String schema,
            String table, String[] types) throws Exception {
        // Implemented to load all scripts and then filter those based on
        // catalog and schema.
        ScriptConfig info = null;
        ScriptLibrary lib = library();
        int scriptTypes = enabledScriptTypes();
        // built-in scripts are handled separately below
        int scriptTypes2 = scriptTypes & ~2;
        List<PropertyBag> entries = lib.getEntriesOfType(scriptTypes2);

        Hashtable<String, TableInfo> tableKeys = new Hashtable<String, TableInfo>();
        TableList tables = new TableList();
        for (PropertyBag pb : entries) {
            String file = pb.getString("rsb:filename");
            if (!StringUtils.endsWith(file, ".rsd", true))
                continue;

            String procedure = null;
            ScriptEntry entry = lib.find(file, scriptTypes2);
            if (entry == null || isInternalScript(entry))
                continue;

            info = lib.loadConfig(entry);
            ScriptDefinition rsd = info.header.getDefinition();

            // Find the section
            if (rsd == null)
                continue;

            if (2 == entry.type)
                procedure = rsd.title.replace(" ", "");
            else
                procedure = stripExtension(file);

            // Catalog/Schema/IsHidden or others
            String acatalog = null;
            String aschema = null;
            String atableType = null;
            boolean isHidden = false;
            List<String> props = new ArrayList <String>();

            // Check whether it's internal first
            if (rsd.otherProperties != null && rsd.otherProperties.size() > 0) {
                if (rsd.otherProperties.containsKey("isinternal")) {
                    continue;
                }

                // The catalog, schema, IsHidden and tabletype keys are consumed. All other keys
                // are kept as "other:" properties.
                for (Enumeration<String> keys = rsd.otherProperties.keys(); keys
                        .hasMoreElements();) {
                    String key = keys.nextElement();
                    String value = rsd.otherProperties.get(key);
                    if (StringUtils.equalsIgnoreCase("IsHidden", key)) {
                        isHidden = StringUtils.toBoolean(value, false);
                        continue;
                    }
                    if (StringUtils.equalsIgnoreCase("catalog", key)) {
                        acatalog = value;
                        continue;
                    }
                    if (StringUtils.equalsIgnoreCase("schema", key)) {
                        aschema = value;
                        continue;
                    }
                    if (StringUtils.equalsIgnoreCase("tabletype", key)) {
                        atableType = value;
                        continue;
                    }
                    addProperty(props, "other:" + key, value);
                }
            }

            // Type 1 entries also carry their location as a property.
            if (entry.type == 1) {
                addProperty(props, "Location", entry.location);
            }

            // Table type
            String tableType = atableType;
            // An explicit tabletype takes precedence. Otherwise tableTypeFromMethods decides, and
            // it throws on an invalid methods list.
            if (StringUtils.isNullOrEmpty(tableType))
                tableType = tableTypeFromMethods(rsd.methods);
            if (types != null && !StringUtils.contains(types, tableType))
                continue;

            // Match the table name
            if (table != null && !StringUtils.equalsIgnoreCase(table, procedure))
                continue;

            String methods = rsd.methods;
            // Check for methods
            int tableProps = (parseMethods(methods));
            if ((tableProps & 2) != 0) {
                props.add("IsInsertable");
                props.add("true");
            }
            if ((tableProps & 4) != 0) {
                props.add("IsUpdateable");
                props.add("true");
            }
            if ((tableProps & 8) != 0) {
                props.add("IsDeletable");
                props.add("true");
            }

            String shortDescription = StringUtils.isNullOrEmpty(rsd.properties) ? null
                    : rsd.properties;
            String description = StringUtils.isNullOrEmpty(rsd.description) ? ""
                    : rsd.description;

            String targetCatalog = null;
            String targetSchema = null;

            // Refill target catalog and schema
            if (!StringUtils.isNullOrEmpty(acatalog)) {
                targetCatalog = acatalog;
            } else if (supportsMultipleCatalogs && !StringUtils.isNullOrEmpty(catalog)) {
                targetCatalog = catalog;
            } else {
                targetCatalog = connection.getDefaultCatalog();
            }

            if (!StringUtils.isNullOrEmpty(aschema)) {
                targetSchema = aschema;
            } else if (supportsMultipleSchemas
                    && !StringUtils.isNullOrEmpty(schema)) {
                targetSchema = schema;
            } else {
                targetSchema = connection.getDefaultSchema();
            }

            // validate catalog and schema
            if (!StringUtils.isNullOrEmpty(catalog)
                    && !StringUtils.equalsIgnoreCase(targetCatalog, catalog))
                continue;
            if (!StringUtils.isNullOrEmpty(schema)
                    && !StringUtils.equalsIgnoreCase(targetSchema, schema))
                continue;

            TableInfo table2 = new TableInfo(targetCatalog, targetSchema,
                    procedure, tableType, shortDescription, description,
                    isHidden, props);
            // Recorded so that built-in and delegate tables with the same qualified name are left
            // out later.
            tableKeys.put(qualifiedTableName(table2), table2);
            tables.add(table2);
        }

        // Generate builtin standard tables.
        if ((scriptTypes & 2) != 0) {
            TableInfo[] buildinTables = loadStandardTables(catalog, schema,
                table, types);
            if (buildinTables != null) {
                for (TableInfo tbl : buildinTables) {
                    // A physical one is found.
                    String hashCode = qualifiedTableName(tbl);
                    if (tableKeys.containsKey(hashCode))
                        continue;
                    tables.add(tbl);
                    tableKeys.put(hashCode, tbl);
                }
            }
        }

        // Only script and built-in tables are sorted. Delegate tables are appended after them in
        // the delegate's order, skipping names already present.
        tables.sort();
        List<TableInfo> lst = tables.toList();
        if (delegate != null) {
            // Get all tables from other metadata providers.
            TableInfo[] tables2 = delegate.getTables(catalog, schema, table,
                    types);
            if (tables2 != null)
                for (TableInfo table2 : tables2) {
                    // A physical one is found.
                    String hashCode = qualifiedTableName(table2);
                    if (tableKeys.containsKey(hashCode))
                        continue;
                    lst.add(table2);
                    tableKeys.put(hashCode, table2);
                }
        }
        return lst.toArray(new TableInfo[lst.size()]);
    }

    /**
     * Each built-in definition is a flat array: the table type, then key and value pairs. Caller
     * filters and catalog or schema defaults are applied the same way as for script tables.
     */
    private TableInfo[] loadStandardTables(String catalog, String schema, String table, String[] types)
            throws Exception {
        TableList tables = new TableList();
        TableInfo table2 = null;

        String defCatalog = connection.getDefaultCatalog();
        String defSchema = connection.getDefaultSchema();
        String[][] buildins = standardTables().getDefinitions();

        for (String[] columns : buildins) {
            // The first entry is the table type, followed by key/value pairs.
            String tableType = columns[0];
            String tableName = null;
            String targetCatalog = null;
            String targetSchema = null;
            String description = "";
            String shortDescription = "";
            boolean isHidden = false;
            boolean isInternal = false;
            List<String> props = new ArrayList <String>();
            props.add("IsStandardTable");
            props.add("true");
            // Keys are matched ignoring case. "desc" and "description" both set the description.
            // An other:isinternal entry stops reading the rest of the pairs, and a true value
            // drops the table.
            for (int i = 1; i < columns.length; i += 2) {
                String key = columns[i];
                String value = columns[i + 1];
                if (StringUtils.equalsIgnoreCase(key, "title")) {
                    tableName = value;
                } else if (StringUtils.equalsIgnoreCase(key, "prop")) {
                    shortDescription = value;
                } else if (StringUtils.equalsIgnoreCase(key, "desc")) {
                    description = value;
                } else if (StringUtils.equalsIgnoreCase(key, "description")) {
                    description = value;
                } else if (StringUtils.equalsIgnoreCase(key, "other:catalog")) {
                    targetCatalog = value;
                } else if (StringUtils.equalsIgnoreCase(key, "other:schema")) {
                    targetSchema = value;
                } else if (StringUtils.equalsIgnoreCase(key, "other:ishidden")) {
                    isHidden = StringUtils.toBoolean(value, false);
                } else if (StringUtils.equalsIgnoreCase(key, "other:isinternal")) {
                    isInternal = StringUtils.toBoolean(
                            value, false);
                    break;
                }

                // Save those other props
                if (StringUtils.startsWith(key, "other:", true)) {
                    props.add(key);
                    props.add(value);
                }
            }
            if (isInternal)
                continue;

            // Refill target catalog and schema
            if (StringUtils.isNullOrEmpty(targetCatalog)) {
                if (supportsMultipleCatalogs && !StringUtils.isNullOrEmpty(catalog)) {
                    targetCatalog = catalog;
                } else {
                    targetCatalog = defCatalog;
                }
            }

            if (StringUtils.isNullOrEmpty(targetSchema)) {
                if (supportsMultipleSchemas && !StringUtils.isNullOrEmpty(schema)) {
                    targetSchema = schema;
                } else {
                    targetSchema = defSchema;
                }
            }

            // validate catalog and schema
            if (!StringUtils.isNullOrEmpty(catalog)
                    && !StringUtils.equalsIgnoreCase(targetCatalog, catalog))
                continue;
            if (!StringUtils.isNullOrEmpty(schema) && !StringUtils.equalsIgnoreCase(targetSchema, schema))
                continue;
            if (table != null && !StringUtils.equalsIgnoreCase(tableName, table))
                continue;
            if (types != null
                    && !StringUtils.contains(types, tableType))
                continue;

            table2 = new TableInfo(targetCatalog, targetSchema,
                    tableName, tableType, shortDescription, description,
                    isHidden, props);
            tables.add(table2);
        }

        return tables.toArray();
    }

    /**
     * Joins the non-empty parts with dots and lower-cases the result, so "Main", "dbo", "Orders",
     * "Id" becomes "main.dbo.orders.id". This makes merge comparisons ignore case.
     */
    private static String qualifiedColumnName(Column col) {
        StringBuilder sb = new StringBuilder();
        if (!StringUtils.isNullOrEmpty(col.getCatalog()))
            sb.append(col.getCatalog() + ".");
        if (!StringUtils.isNullOrEmpty(col.getSchema()))
            sb.append(col.getSchema() + ".");
        if (!StringUtils.isNullOrEmpty(col.getTable()))
            sb.append(col.getTable() + ".");
        if (!StringUtils.isNullOrEmpty(col.getName())) {
            sb.append(col.getName());
        }
        return sb.toString().toLowerCase();
    }

    /**
     * Prefers the InternalTableName property over the display name, so a table can be matched
     * under a name other than the one it shows.
     */
    private static String qualifiedTableName(TableInfo table) {
        StringBuilder sb = new StringBuilder();
        if (!StringUtils.isNullOrEmpty(table.getCatalog()))
            sb.append(table.getCatalog() + ".");
        if (!StringUtils.isNullOrEmpty(table.getSchema()))
            sb.append(table.getSchema() + ".");
        String hashCode = table.getProperty("InternalTableName");
        if (hashCode == null)
            hashCode = table.getName();
        sb.append(hashCode);
        return sb.toString().toLowerCase();
    }

    /**
     * Empty methods mean TABLE. A single method must be GET and gives VIEW. A list must include
     * GET and becomes TABLE if it also has POST, MERGE or DELETE, so "GET,POST" gives TABLE,
     * "GET,GETDELETED" gives VIEW, and "POST" throws.
     */
    private static String tableTypeFromMethods(String t) throws MetadataException {
        String tableType = "VIEW";
        if (StringUtils.isNullOrEmpty(t))
            return "TABLE";
        boolean isTable = false;

        if (t.contains(",")) {
            boolean hasGet = false;
            boolean hasGetDeleted = false;
            boolean hasPost = false;
            boolean hasMerge = false;
            boolean hasDelete = false;
            String[] methods = StringUtils.split(t, true, ", ");
            for (String one : methods) {
                if (one.equalsIgnoreCase("GET"))
                    hasGet = true;
                else if (one.equalsIgnoreCase("GETDELETED"))
                    hasGetDeleted = true;
                else if (one.equalsIgnoreCase("POST"))
                    hasPost = true;
                else if (one.equalsIgnoreCase("MERGE"))
                    hasMerge = true;
                else if (one.equalsIgnoreCase("DELETE"))
                    hasDelete = true;
            }
            if (!hasGet)
                throw ErrorFactory.create(
                        ErrorCategory.RSB,
                        "Invalid method {0} found in the script.",
                        new Object[] { t });
            else {
                isTable = (hasPost || hasMerge || hasDelete);
                if (isTable)
                    tableType = "TABLE";
            }
        } else {
            if (t.equalsIgnoreCase("GET"))
                tableType = "VIEW";
            else
                throw ErrorFactory.create(
                        ErrorCategory.RSB,
                        "Invalid method {0} found in the script.",
                        new Object[] { t });
        }
        return tableType;
    }

    // Bit flags: 1 = file scripts, 2 = built-in scripts, 4 = customized scripts.
    private int enabledScriptTypes() {
        int scriptTypes = 0;
        String typeString = connection.getProperty("EnabledScriptTypes");
        if (StringUtils.isNullOrEmpty(typeString)) {
            scriptTypes = 7;
        } else {
            // split it by comma if there is more than one script type.
            String[] scriptTypeNames = StringUtils.split(typeString, true, ",");
            if (StringUtils.indexOfIgnoreCase(scriptTypeNames, "FILE") > -1)
                scriptTypes |= 1;
            if (StringUtils.indexOfIgnoreCase(scriptTypeNames, "BUILDIN") > -1)
                scriptTypes |= 2;
            if (StringUtils.indexOfIgnoreCase(scriptTypeNames, "CUSTOMIZED") > -1)
                scriptTypes |= 4;
        }
        // Overwrite the above selections when metadata comes from the user
        String mode = connection.getProperty("MetadataSources");
        if (StringUtils.equalsIgnoreCase(mode, "User"))
            scriptTypes = 5;
        return scriptTypes;
    }

    /**
     * Filled lazily by initReservedInfoKeys, which must run before isReservedInfoKey is called.
     */
    private static String[] reservedInfoKeys = null;

    // "info:type", "info:name", "info:datatype", "info:iskey",
    // "info:isreadonly", "info:isnullable", "info:description",
    // "info:columnsize", "info:scale", "info:references"
    private static boolean isReservedInfoKey(String key) {
        for (int i = 0; i < reservedInfoKeys.length; i++) {
            if (StringUtils.equalsIgnoreCase(reservedInfoKeys[i], key))
                return true;
        }
        return false;
    }

    private static void initReservedInfoKeys() {
        if (reservedInfoKeys == null) {
            reservedInfoKeys = new String[] { "info:type", "info:name",
                    "info:datatype", "info:iskey", "info:isreadonly",
                    "info:isnullable", "info:description", "info:columnsize",
                    "info:scale", "info:references" };
        }
    }

    /**
     * Copies header values under "rsb:" keys and header extras under "other:" keys. It then
     * collects set commands, looking one level inside top-level script blocks. A set without a
     * name or without a value is ignored.
     */
    private static PropertyBag buildScriptInfo(ScriptConfig config)
            throws MetadataException {
        PropertyBag ret = ParameterFactory.create();
        ScriptDefinition rsb = config.header.getDefinition();
        if (rsb != null) {
            ret.setValue("rsb:opname", rsb.operationName);
            ret.setValue("rsb:methods", rsb.methods);
            ret.setValue("rsb:properties", rsb.properties);
            ret.setValue("rsb:description", rsb.description);
            if (rsb.otherProperties != null && rsb.otherProperties.size() > 0) {
                for (Enumeration<String> keys = rsb.otherProperties.keys(); keys
                        .hasMoreElements();) {
                    String key = keys.nextElement();
                    String value = rsb.otherProperties.get(key);
                    ret.setValue("other:" + key, value);
                }
            }
        }
        if (config.body != null) {
            // retrieve set statements
            for (int i = 0; i < config.body.getChildCount(); i++) {
                ScriptNode node = config.body.getChild(i);
                if (node == null || !(node.command instanceof ScriptBlock))
                    continue;
                for (int j = 0; j < node.getChildCount(); j++) {
                    ScriptNode child = node.getChild(j);
                    if (child == null || !(child.command instanceof SetCommand))
                        continue;
                    String name = null;
                    String value = null;
                    for (Object option : child.options) {
                        if (option instanceof ScriptAttribute) {
                            ScriptAttribute attr = (ScriptAttribute) option;
                            if (StringUtils.equalsIgnoreCase("attr", attr.getName()))
                                name = attr.getValue();
                            else if (StringUtils.equalsIgnoreCase("value", attr.getName()))
                                value = attr.getValue();
                        }
                    }
                    if (!StringUtils.isNullOrEmpty(name) && value != null) {
                        ret.setValue("set:" + name, value);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Lists the catalog and schema pairs that a procedure is reported under, according to which of
     * the two multi-name options the connection enables. The filters are compared ignoring case,
     * and null means any. Missing catalogs on schema entries are filled in.
     */
    private SchemaInfo[] listCatalogsAndSchemas(String catalog,
            String schema) throws Exception {
        List<SchemaInfo> ret = new ArrayList <SchemaInfo>();
        String defaultCatalog = connection.getDefaultCatalog();
        String defaultSchema = connection.getDefaultSchema();
        if (connection.isEnabled(ConnectionOption.SupportsMultipleCatalogs)
                && connection.isEnabled(ConnectionOption.SupportsMultipleSchemas)) {
            CatalogInfo[] catalogs = connection.getCatalogs();
            // If the catalog list is null, a single pass runs with a null catalog and no catalog
            // filter.
            int count = catalogs == null ? 1 : catalogs.length;
            for (int i = 0; i < count; i++) {
                String curCatalog = null;
                if (catalogs != null) {
                    curCatalog = catalogs[i].getName();
                    if (catalog != null) {
                        if (!StringUtils.equalsIgnoreCase(catalog, curCatalog))
                            continue;
                    }
                }
                SchemaInfo[] schemas = connection.getSchemas(curCatalog);
                for (int j = 0; schemas != null && j < schemas.length; j++) {
                    SchemaInfo entry = schemas[j];
                    if (schema != null && !StringUtils.equalsIgnoreCase(schema, entry.getSchema()))
                        continue;
                    SchemaInfo entry2 = entry;
                    if (entry.getCatalog() == null) {
                        entry2 = SchemaInfo.withCatalog(entry, curCatalog,
                                entry.getSchema());
                    }
                    ret.add(entry2);
                }
            }
        } else if (connection.isEnabled(ConnectionOption.SupportsMultipleCatalogs)) {
            CatalogInfo[] catalogs = connection.getCatalogs();
            if (catalogs != null && catalogs.length > 0) {
                for (CatalogInfo catalogEntry : catalogs) {
                    if ((catalog != null) && (!StringUtils.equalsIgnoreCase(
                            catalog, catalogEntry.getName())))
                        continue;
                    if ((schema != null)
                            && (!StringUtils.equalsIgnoreCase(schema, defaultSchema)))
                        continue;
                    ret.add(new SchemaInfo(catalogEntry.getName(), defaultSchema, null));
                }
            }
        } else if (connection.isEnabled(ConnectionOption.SupportsMultipleSchemas)) {
            // With schemas only, everything is under the default catalog. A catalog filter that
            // differs from it rejects every entry.
            SchemaInfo[] schemas = connection.getSchemas(defaultCatalog);
            for (int i = 0; schemas != null && i < schemas.length; i++) {
                SchemaInfo schemaEntry = schemas[i];
                if ((catalog != null)
                        && (!StringUtils.equalsIgnoreCase(catalog, defaultCatalog)))
                    continue;
                if (schemaEntry.getCatalog() == null) {
                    schemaEntry = SchemaInfo.withCatalog(schemaEntry,
                            defaultCatalog, schemaEntry.getSchema());
                }
                if ((schema == null)
                        || (StringUtils.equalsIgnoreCase(schema, schemaEntry.getSchema())))
                    ret.add(schemaEntry);
            }
        } else {
            // With neither option, there is at most one pair: the defaults, returned only when
            // both filters allow them.
            if ((catalog == null || StringUtils.equalsIgnoreCase(catalog, defaultCatalog))
                    && (schema == null || StringUtils.equalsIgnoreCase(schema, defaultSchema)))
                ret.add(new SchemaInfo(defaultCatalog, defaultSchema, null));
        }
        return ret.toArray(new SchemaInfo[ret.size()]);
    }
    
    /**
     * Strips the name's prefix, then finds the first parameter of column type 1 or 2 whose name
     * matches ignoring case. Returns -1 when there is none.
     */
    private static int indexOfParameter(List<ProcedureColumn> parameters,
            String name) {
        int availableIndex = -1;
        String stripped = Identifiers.stripPrefix(name);
        for (int i = 0; i < parameters.size(); i++) {
            ProcedureColumn pm = parameters.get(i);
            if (pm.getColumnType() == 1 || pm.getColumnType() == 2) {
                if (StringUtils.equalsIgnoreCase(pm.getName(), stripped)) {
                    availableIndex = i;
                    break;
                }
            }
        }
        return availableIndex;
    }

    /**
     * Returns the first parameter of column type 1 or 2 at or after currentIndex, or -1.
     */
    private static int nextParameterIndex(List<ProcedureColumn> parameters,
            int currentIndex) {
        int nextIndex = -1;
        for (int i = currentIndex; i < parameters.size(); i++) {
            ProcedureColumn pm = parameters.get(i);
            if (pm.getColumnType() == 1 || pm.getColumnType() == 2) {
                nextIndex = i;
                break;
            }
        }
        return nextIndex;
    }

    /**
     * Runs on the parameters left unbound. Any remaining non-array parameter that is required and
     * has no default causes an error naming it and the procedure.
     */
    private static void checkRequiredParameters(String procName, List<ProcedureColumn> parameters)
            throws Exception {
        for (int i = 0; i < parameters.size(); i++) {
            ProcedureColumn pm = parameters.get(i);
            if (pm.getColumnType() == 1 || pm.getColumnType() == 2) {
                String isArray = pm.getProperty("IsArray");
                boolean fixedNumber = !StringUtils.toBoolean(isArray, false);
                if (fixedNumber
                        && pm.isRequired()
                        && pm.getProperty("default") == null)
                    throw ErrorFactory.create(
                        ErrorCategory.RSB,
                        "The parameter [{0}] is required to have a value in order to execute [{1}].",
                        new Object[] { pm.getName(), procName });
            }
        }
    }
    
    /**
     * Every argument must be named. A matched fixed parameter moves from available to bound. Array
     * parameters stay available, so they can be given more than once. When checkExistence is set,
     * a repeated fixed name is accepted because it is found in bound, and an unknown name throws.
     */
    private static <T> void bindNamedParameters(String procName,
            ProcedureSignature parameters, List<T> parsedParams, boolean checkExistence)
            throws Exception {
        List<ProcedureColumn> available = new ArrayList<ProcedureColumn>(parameters.getParameters());
        List<ProcedureColumn> bound = new ArrayList<ProcedureColumn>();
        if (parsedParams == null)
            parsedParams = new ArrayList<T>();
        for (int i = 0; i < parsedParams.size(); i++) {
            T one = parsedParams.get(i);
            String name = null;
            if (one instanceof ArgumentExpression)
                name = ((ArgumentExpression) one).getName();
            else if (one instanceof ColumnInfo)
                name = ((ColumnInfo) one).getName();
            
            if (StringUtils.isNullOrEmpty(name))
                throw ErrorFactory.create(
                        ErrorCategory.RSB,
                        "Cannot mix named and positional EXEC parameters");
            
            int index = indexOfParameter(available, name);
            if (index < 0) {
                if (checkExistence) {
                    index = indexOfParameter(bound, name);
                    if (index < 0)
                        throw ErrorFactory.create(ErrorCategory.RSB,
                                "The parameter '{0}' does not exist.",
                                new Object[] { name });
                }
            } else {
                boolean isFixedNumber = !StringUtils.toBoolean(available.get(index).getProperty("IsArray"), false);
                if (isFixedNumber) {
                    bound.add(available.get(index));
                    available.remove(index);
                }
            }
        }
        checkRequiredParameters(procName, available);
    }
    
    /**
     * Arguments fill parameters in order. A fixed parameter is removed, so the next one moves into
     * the same index. An array parameter is kept and the index moves past it. For [a, b#, c] and
     * three arguments, they bind to a, then b, then c. Extra arguments throw only when existence
     * is checked.
     */
    private static <T> void bindPositionalParameters(String procName,
            ProcedureSignature parameters, List<T> parsedParams, boolean checkExistence,
            boolean requireName) throws Exception {
        List<ProcedureColumn> available = new ArrayList<ProcedureColumn>(parameters.getParameters());
        if (parsedParams == null)
            parsedParams = new ArrayList<T>();
        int currentIndex = 0;
        for (int i = 0; i < parsedParams.size(); i++) {
            T one = parsedParams.get(i);
            String name = null;
            if (one instanceof ArgumentExpression)
                name = ((ArgumentExpression) one).getName();
            else if (one instanceof ParameterExpression)
                name = ((ParameterExpression) one).getName();
            else if (one instanceof ColumnInfo)
                name = ((ColumnInfo) one).getName();
            
            // With requireName set, a named argument in a positional call is rejected.
            if (requireName && !StringUtils.isNullOrEmpty(name))
                throw ErrorFactory.create(
                        ErrorCategory.RSB,
                        "Cannot mix named and positional EXEC parameters");
            
            int index = nextParameterIndex(available, currentIndex);
            if (index < 0) {
                if (checkExistence) {
                    throw ErrorFactory.create(ErrorCategory.RSB,
                            "The parameter '{0}' does not exist.",
                            new Object[] { name == null ? i + "" : name });
                }
            } else {
                boolean isFixedNumber = !StringUtils.toBoolean(available.get(index).getProperty("IsArray"), false);
                if (isFixedNumber) {
                    available.remove(index);
                    currentIndex = index;
                } else {
                    currentIndex = index + 1;
                }
            }
        }
        checkRequiredParameters(procName, available);
    }

    /**
     * All parameters must share the schema of the first one, ignoring case; otherwise the
     * procedure name is ambiguous across schemas. The first argument decides between named and
     * positional binding, and a lenient statement skips the existence checks.
     */
    private static void validateProcedureParameters(ProcedureSignature parameters,
            ExecStatement stmtNode, ColumnList clist) throws Exception {
        // Check for schema first
        Executable executable = stmtNode.getExecutable();
        String schemaName = parameters.getParameterCount() > 0 ? ((ProcedureColumn) parameters
                .getParameter(0)).getSchema() : null;
        for (ProcedureColumn pm : parameters.getParameters()) {
            // More than one schema found that's not allowed.
            if (!StringUtils.equalsIgnoreCase(schemaName, pm.getSchema())) {
                throw ErrorFactory.create(
                        ErrorCategory.RSB,
                        "Ambiguous stored procedure reference found in multiple schemas, please specify schema name for procedure [{0}].", 
                        new Object[] {
                            (executable == null) ? stmtNode.getTable().getTableName() : executable.getName()
                        });
            }
        }
        if (executable instanceof ExecCall) {
            ExpressionList parsedParams = executable.getArguments();
            boolean named = true;
            if (parsedParams.size() > 0) {
                ArgumentExpression param = (ArgumentExpression) parsedParams
                        .get(0);
                named = !StringUtils.isNullOrEmpty(param.getName());
            }
            if (named)
                bindNamedParameters(executable.getName(), parameters,
                        parsedParams, !stmtNode.isLenient());
            else {
                bindPositionalParameters(executable.getName(),
                        parameters, parsedParams, !stmtNode.isLenient(), true);
            }
        } else if (executable instanceof CallExpression) {
            ExpressionList parsedParams = executable.getValues();
            bindPositionalParameters(executable.getName(),
                    parameters, parsedParams, !stmtNode.isLenient(), false);
        } else {
            // Two expected cases: 1) Parameter=value format, or 2)
            // value.
            boolean named = true;
            if (clist != null && clist.size() > 0) {
                named = !StringUtils.isNullOrEmpty(clist.get(0).getName());
            }

            if (named)
                bindNamedParameters(stmtNode.getTable().getTableName(),
                        parameters, clist, !stmtNode.isLenient());
            else
                bindPositionalParameters(stmtNode.getTable().getTableName(),
                        parameters, clist, !stmtNode.isLenient(), true);
        }
    }
}
