package DravoDor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The OData operation of table scripts (call op="odata"): it runs the statement of the script's
 * query against the OData service of the connection (Url) and pushes the rows.
 * <ul>
 * <li>SELECT: GET of the table's entity set (other:TableHref, else its name) with $select of its
 * columns (other:internalcolumnname) and $expand of the navigations its columns read
 * (Nav/Property); with every key column in the WHERE clause (column = value) the GET is of the
 * entity by its key predicate. One row an entity.</li>
 * <li>INSERT: POST of the entity to the entity set; UPDATE: PATCH of the entity the WHERE keys
 * name; UPSERT: PUT of the entity its key values name (a complete alternate key group when the
 * primary key is empty); DELETE: DELETE of the entity. The row: @affectedrows, the keys of the
 * entity URL the service gives back, and the entity's values.</li>
 * <li>The OData version: ODataVersion, else the version detected from the headers of the
 * service (OData-Version, DataServiceVersion) or from its $metadata document.</li>
 * <li>With UseCSRFToken a token is fetched before writes and once more after a 403.</li>
 * <li>With UseBatchRequests a write goes as an OData $batch (ODataBatchRequest); the result of its
 * part is written back to the row.</li>
 * </ul>
 */
public class ODataOperation extends ODataRequestBuilder implements Authenticator {
    private Column[] tableColumns;

    /** Navigation columns are written as binds (Nav@odata.bind, Atom links), not as properties. */
    public ODataOperation() {
        this.bindOnNavigations = true;
        this.onlyBindOnNavigations = true;
    }

    @Override
    public String getName() {
        return "odata";
    }

    /** Runs on a new builder, so no state of one request is left to the next. */
    @Override
    public void execute(Request request) throws AuthException {
        new ODataOperation().run(request);
    }

    private void run(Request request) throws AuthException {
        configure(request);
        detectVersion(request);
        NodeWrapper query = (NodeWrapper) request.getAttribute("query");
        if (query == null || query.getTarget() == null) {
            throw ErrorFactory.create(ErrorCategory.RSB, "The odata operation runs in the script of a table.");
        }
        DataSource target = query.getTarget();
        TableInfo table = resolveTable(conn, request, requestData, target.getCatalog(), target.getSchema(), target.getTableName(), false);
        this.tableColumns = SettingsCopier.loadColumns(request, table.getSchema(), table.getCatalog(), table.getName());
        CommandType type = query.getCommandType();
        if (type == null || type == CommandType.SELECT) {
            read(request, query, table);
        } else {
            write(request, query, table, type);
        }
    }

    /** Asks the service for its version when the connection names none and none was detected. */
    private void detectVersion(Request request) throws AuthException {
        String configured = conn.getProperty("ODataVersion");
        if (!StringUtils.isEmpty(configured) && !configured.equalsIgnoreCase("AUTO") || !StringUtils.isEmpty(conn.getProperty("_DetectedODataVersion"))
                || !StringUtils.isEmpty(conn.getProperty("HTTPTestFile")) || !StringUtils.isEmpty(VersionDetector.detectVersion(conn.getProperty("Url")))) {
            return;
        }
        PropertyBag values = request.createBag();
        values.copyFrom(requestData);
        values.remove("id");
        values.setValue("entityset", "");
        values.setValue("odata:method", "GET");
        values.setValue("odata:path", "$metadata");
        PropertyBag[] rows = request.fetch(new ODataEntityRequest(), values);
        if (rows.length == 0) {
            return;
        }
        captureHeaders(false, conn, rows[0]);
        if (StringUtils.isEmpty(conn.getProperty("_DetectedODataVersion"))) {
            String content = StringUtils.defaultIfEmpty(rows[0].getString("http:content"), "");
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("DataServiceVersion=\"([0-9.]+)\"").matcher(content);
            java.util.regex.Matcher edmx = java.util.regex.Pattern.compile("<(?:\\w+:)?Edmx[^>]*\\sVersion=\"([0-9.]+)\"").matcher(content);
            if (m.find()) {
                conn.setProperty("_DetectedODataVersion", m.group(1));
            } else if (edmx.find()) {
                conn.setProperty("_DetectedODataVersion", edmx.group(1));
            }
        }
    }

    /** Whether the condition gives every key column a value (column = value terms joined by AND). */
    private boolean hasAllKeys(SimpleExpression where) {
        boolean any = false;
        for (Column c : this.tableColumns) {
            if (StringUtils.toBoolean(c.getString("other:internalkey"), c.isKey())) {
                any = true;
                if (where == null || SettingsCopier.getFilterValue(where, c.getName()) == null) {
                    return false;
                }
            }
        }
        return any;
    }

    private void read(Request request, NodeWrapper query, TableInfo table) throws AuthException {
        requestData.setValue("entityset", StringUtils.defaultIfEmpty(table.getProperty("other:TableHref"), table.getName()));
        requestData.setValue("odata:method", "GET");
        SimpleExpression where = query.getStatement() instanceof SelectStatement ? ((SelectStatement) query.getStatement()).getWhere() : null;
        boolean byKey = supportsGetOnPKFilter && hasAllKeys(where);
        if (byKey) {
            requestData.setValue("id", buildWhereKey(where, table, getDoubleVersion()));
        }
        List<String> select = new ArrayList<String>();
        List<String> expand = new ArrayList<String>();
        StringBuilder selected = new StringBuilder();
        StringBuilder expanded = new StringBuilder();
        for (Column c : this.tableColumns) {
            String name = getNestedName(c);
            if (useETags && name.equalsIgnoreCase("etag")) {
                continue;
            }
            if (name.contains("/")) {
                appendUnique(name.substring(0, name.indexOf('/')), expanded, expand);
            } else if (!StringUtils.toBoolean(c.getString("other:isnavigation"), false)) {
                appendUnique(name.contains(".") ? name.substring(0, name.indexOf('.')) : name, selected, select);
            }
        }
        StringBuilder q = new StringBuilder();
        if (useSelect && selected.length() > 0) {
            q.append("$select=").append(StringUtils.percentEncode(selected.toString()).replace("%2C", ","));
        }
        if (expanded.length() > 0 && StringUtils.toBoolean(conn.getProperty("SupportsExpand"), true)) {
            q.append(q.length() > 0 ? "&" : "").append("$expand=").append(StringUtils.percentEncode(expanded.toString()).replace("%2C", ","));
        }
        requestData.setValue("odata:query", q.toString());
        setVersionHeader(requestData);
        setFormat(requestData, table);
        requestData.setValue("odataversion", getDoubleVersion() + "");
        PropertyBag[] rows = new PropertyBag[0];
        try {
            rows = fetchWithRetry(new ODataEntityRequest());
        } catch (AuthException e) {
            // No entity of the key: no rows, as the GET of the entity set gives.
            if (!byKey || !"404".equals(ErrorFactory.getStatusCode(e))) {
                throw e;
            }
        }
        for (PropertyBag row : rows) {
            captureHeaders(useCsrfToken, conn, row);
            if (row.getKeys().length > 0 && !StringUtils.isEmpty(row.getString("http:statuscode")) && !hasEntity(row)) {
                continue;
            }
            copyValues(row, request);
            request.push();
        }
    }

    /** Whether the response row holds a value of the table. */
    private boolean hasEntity(PropertyBag row) throws AuthException {
        Hashtable<String, String> map = buildPropertyMap(this.tableColumns, true, false);
        for (String key : row.getKeys()) {
            if (map.containsKey(key.toLowerCase()) || new ColumnCollection(this.tableColumns).containsColumn(key)) {
                return true;
            }
        }
        return false;
    }

    /** Sets the columns of the response row's values in the request's row. */
    private void copyValues(PropertyBag row, Request request) throws AuthException {
        Hashtable<String, String> map = buildPropertyMap(this.tableColumns, true, false);
        ColumnCollection columns = new ColumnCollection(this.tableColumns);
        for (String key : row.getKeys()) {
            String column = map.get(key.toLowerCase());
            if (column == null && columns.containsColumn(key)) {
                column = columns.getColumnByName(key).getName();
            }
            if (column != null && row.getString(key) != null) {
                request.setValue(columns.containsColumn(column) ? columns.getColumnByName(column).getName() : column, row.getString(key));
            }
        }
    }

    private void write(Request request, NodeWrapper query, TableInfo table, CommandType type) throws AuthException {
        String method = type == CommandType.INSERT ? "POST" : type == CommandType.UPDATE ? "PATCH" : type == CommandType.UPSERT ? "PUT" : "DELETE";
        requestData.setValue("odata:method", method);
        DataChangeStatement statement = (DataChangeStatement) query.getStatement();
        String id = "";
        if (type == CommandType.UPSERT) {
            id = upsertKey(request, query, table);
        } else if (type != CommandType.INSERT && hasAllKeys(statement.getWhere())) {
            id = buildWhereKey(statement.getWhere(), table, getDoubleVersion());
        }
        if (type != CommandType.INSERT && StringUtils.isEmpty(id)) {
            throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "The {0} of {1} needs the values of its key columns.", type.name(), table.getName());
        }
        applyUpdateRequest(request, new Hashtable<String, Column>(), isBatchMode() ? new ODataBatchRequest() : new ODataEntityRequest(),
                table.getProperty("other:TableHref"), null, id,
                type.name().toLowerCase(), statement.getWhere());
        request.push();
    }

    /** The key predicate of the values an UPSERT writes: the primary key, or a complete alternate key group. */
    private String upsertKey(Request request, NodeWrapper query, TableInfo table) throws AuthException {
        Hashtable<String, ODataProperty> keys = new Hashtable<String, ODataProperty>();
        for (Column c : this.tableColumns) {
            ODataProperty p = new ODataProperty(c);
            if (p.isKey || p.attributes.get("alternatekeygroups") != null) {
                keys.put(c.getName().toLowerCase(), p);
            }
        }
        PropertyBag values = request.createBag();
        for (SelectItem c : query.getCommand().getColumns()) {
            values.setValue(c.getName().toLowerCase(), c.getSource().getValue(null, null));
        }
        return buildKey(keys, table, getDoubleVersion(), true, values, "");
    }

    /**
     * The affected row, with the values of the entity the service gives back. In batch mode the
     * result of the batch part is written back first (writeResults): batch:status, batch:error,
     * batch:success and the key columns; a failed part is an error with its message.
     */
    @Override
    protected void setAffectedRows(Request context, PropertyBag[] response) throws AuthException {
        if (isBatchMode()) {
            Hashtable<String, String> keys = new Hashtable<String, String>();
            for (Column c : this.tableColumns) {
                if (StringUtils.toBoolean(c.getString("other:internalkey"), c.isKey())) {
                    keys.put(c.getName(), c.getName());
                }
            }
            ODataRequestBuilderSource source = new ODataRequestBuilderSource();
            writeResults(context, source, keys, new PropertyBag[] { response[0] }, null);
            java.util.Vector written = source.getWritten().get(0);
            context.setValue("batch:status", (String) written.get(0));
            context.setValue("batch:error", (String) written.get(2));
            context.setValue("batch:success", (String) written.get(4));
            Column[] columns = source.getWriter().getColumns();
            for (int i = 0; i < columns.length && 5 + i < written.size(); i++) {
                if (written.get(5 + i) != null) {
                    context.setValue(columns[i].getName(), (String) written.get(5 + i));
                }
            }
            if (!StringUtils.isEmpty((String) written.get(2))) {
                throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "The batch request failed: {0}", written.get(2));
            }
        }
        super.setAffectedRows(context, response);
        captureHeaders(useCsrfToken, conn, response[0]);
        copyValues(response[0], context);
    }
}
