package DravoDor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * The JSON read a table script calls (operation jsonRead): reads the JSON document at uri (an
 * http(s) URL, or a file in the Location folder) and pushes a row for each element at the repeat
 * element, with a value for each output column of the script.
 * <ul>
 * <li>Settings: the call's inputs over the script's other:* header values.</li>
 * <li>uri: one source, or several separated by the uriseparator (","); with several, a source
 * that fails is a row (URI, Description) of the connection's ErrorInfo table and the others are
 * read; the table is cleared at each read and made only when a source failed.</li>
 * <li>repeatelement: the path of the rows, "/json/a/b" or "$.a.b"; an array on the way gives a row
 * for each of its elements, so "$.orders.lines" gives the lines of every order.</li>
 * <li>Columns: each output's other:xPath, relative to the row ("a/b", "../id" for a value of the
 * element above), or from the root ("/json/..." or "$...."); the column's name when none.</li>
 * <li>A SELECT's WHERE goes into the request by the columns' other:filter (HttpAdoUtils,
 * QueryFilter); a Limit setting (HttpAdoBinder gives it a SELECT's LIMIT) stops the read.</li>
 * <li>Paging by the settings PagingInfo reads (pageoffsetparam, pagenumberparam, pagetokenpath /
 * pagetokenparam, pageurlpath, pagesize, pagesizeparam, hasmorepath); a value that goes into a
 * JSON request body (data, with a ContentType ending in json) is written there.</li>
 * </ul>
 */
public class JsonReadRequest implements Authenticator {
    private static final DataSource ERROR_INFO = DataSource.builderFor("ErrorInfo").build();
    /** The sources of the last read that failed: (URI, Description). */
    protected final Vector<Vector> errors = new Vector<Vector>();
    /** Whether the read pushes a SELECT's WHERE into the request itself (not when JsonTableBase has). */
    protected boolean pushDown = true;

    @Override
    public String getName() {
        return "jsonRead";
    }

    @Override
    public void execute(Request request) throws AuthException {
        PropertyBag bag = request.getProperties();
        StringUtils.mergeProperties(request.getSource(), bag, false);
        if (StringUtils.isEmpty(bag.getString("uri"))) {
            throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "The uri must be set to the JSON document to read.");
        }
        List<PropertyBag> outputs = new ArrayList<PropertyBag>();
        ColumnCollection columns = columnsOf(request, outputs);
        Object query = request.getAttribute("query");
        if (this.pushDown && query instanceof NodeWrapper) {
            HttpAdoUtils.applySelectFilter((NodeWrapper) query, columns, bag);
        }
        String[] names = bag.getValues("paramname");
        String[] values = bag.getValues("paramvalue");
        int[] pushed = {0};
        String[] uris = StringUtils.split(bag.getString("uri"), true, StringUtils.defaultIfEmpty(bag.getString("uriseparator"), ","));
        TableSession session = ((RequestContext) request.getAttribute("connection")).getSession();
        session.drop(ERROR_INFO);
        errors.clear();
        for (String uri : uris) {
            try {
                read(request, bag, uri, names, values, outputs, pushed);
            } catch (AuthException e) {
                if (uris.length == 1) {
                    throw e;
                }
                errors.add(new Vector<String>(java.util.Arrays.asList(uri, e.getMessage())));
            }
        }
        if (!errors.isEmpty()) {
            session.createTable(ERROR_INFO, new Column[] {new Column("URI", java.sql.Types.VARCHAR, 2000),
                new Column("Description", java.sql.Types.VARCHAR, 2000)});
            for (Vector row : errors) {
                session.insert(ERROR_INFO, row);
            }
        }
    }

    /** Reads the pages of one source, pushing their rows, up to the Limit. */
    private static void read(Request request, PropertyBag bag, String uri, String[] names, String[] values, List<PropertyBag> outputs,
            int[] pushed) throws AuthException {
        PagingInfo paging = new PagingInfo(bag, 0, 0);
        paging.applyPagingMappings(bag, false);
        String rowPath = jsonPath(StringUtils.defaultIfEmpty(bag.getString("repeatelement"), "/json"));
        int limit = StringUtils.toInt(bag.getString("Limit"), -1);
        Set<String> seen = new HashSet<String>();
        bag.remove("rows@next");
        paging.updateFromResponse(request);
        while (true) {
            bag.setList("paramname", new Vector<String>(java.util.Arrays.asList(names)));
            bag.setList("paramvalue", new Vector<String>(java.util.Arrays.asList(values)));
            bag.setValue("uri", uri);
            bag.remove("rows@next");
            paging.setRequestParams(bag);
            JsonDocument doc = new JsonDocument();
            doc.setInput(read(request, bag));
            doc.parse();
            for (int i = 0; i < bag.getCount("elementmappath"); i++) {
                String path = jsonPath(bag.getStringAt("elementmappath", i));
                if (doc.pathExists(path)) {
                    doc.setPath(path);
                    bag.setValue(bag.getStringAt("elementmapname", i), doc.getValue());
                }
            }
            List<String> rows = new ArrayList<String>();
            expand(doc, "/json", rowPath.substring(5), rows);
            for (String row : rows) {
                if (limit >= 0 && pushed[0] >= limit) {
                    return;
                }
                PropertyBag item = request.getInputItem();
                for (PropertyBag column : outputs) {
                    String name = column.getString("info:name");
                    String path = valuePath(row, StringUtils.defaultIfEmpty(column.getString("other:xPath"), name));
                    if (doc.pathExists(path)) {
                        doc.setPath(path);
                        if (doc.getNodeType() != 5) {
                            item.setValue(name, doc.getValue());
                        }
                    }
                }
                request.push();
                pushed[0]++;
                if (paging.getPagingType() == 1 || paging.getPagingType() == 3) {
                    paging.setOutputOffset(bag);
                }
            }
            if (paging.getPagingType() == 4 && StringUtils.startsWith(bag.getString("pageurlpath"), "header:", true)) {
                paging.setOutputOffset(bag);
            }
            paging.hasMorePages(bag);
            String next = bag.getString("rows@next");
            if (rows.isEmpty() || StringUtils.isEmpty(next) || !seen.add(next) || limit >= 0 && pushed[0] >= limit) {
                return;
            }
            paging.updateFromResponse(request);
        }
    }

    /** The script's output columns (their header rows into outputs) and inputs, as columns with their properties. */
    private static ColumnCollection columnsOf(Request request, List<PropertyBag> outputs) {
        RequestContext connection = (RequestContext) request.getAttribute("connection");
        Object script = request.getAttribute("script");
        ResourceConfig resource = script == null ? null : connection.findConfig(connection.getRoot(), connection.getScope(), script.toString(), false);
        List<Column> columns = new ArrayList<Column>();
        for (PropertyBag row : resource == null ? new ArrayList<PropertyBag>() : resource.config.header.getParameters()) {
            String type = row.getString("info:type");
            if (!"OUTPUT".equalsIgnoreCase(type) && !"INPUT".equalsIgnoreCase(type)) {
                continue;
            }
            if ("OUTPUT".equalsIgnoreCase(type) && !"rows@next".equalsIgnoreCase(row.getString("info:name"))) {
                outputs.add(row);
            }
            List<String> properties = new ArrayList<String>();
            for (String key : row.getKeys()) {
                properties.add(key);
                properties.add(row.getString(key));
            }
            columns.add(new Column(columns.size(), null, null, null, row.getString("info:name"), java.sql.Types.VARCHAR, 0, 2000, 2000, 0,
                    false, false, false, true, false, false, false, null, null, properties));
        }
        return new ColumnCollection(columns.toArray(new Column[0]));
    }

    /** A path as the document takes it: "$.a.b" is "/json/a/b". */
    static String jsonPath(String path) {
        if (path.equals("$") || path.equals("$.")) {
            return "/json";
        }
        return path.startsWith("$.") ? "/json/" + path.substring(2).replace('.', '/') : path;
    }

    /** The path of a column's value in the row: from the root, or relative to the row ("../" a step up). */
    private static String valuePath(String row, String path) {
        if (path.startsWith("/json") || path.startsWith("$.")) {
            return jsonPath(path);
        }
        String base = row;
        while (path.startsWith("../")) {
            path = path.substring(3);
            if (base.endsWith("]")) {
                base = base.substring(0, base.lastIndexOf('/'));
            }
            base = base.substring(0, base.lastIndexOf('/'));
        }
        return base + "/" + path;
    }

    /** The paths of the rows under the path: each element of an array on the way. */
    private static void expand(JsonDocument doc, String at, String rest, List<String> rows) {
        if (!doc.pathExists(at)) {
            return;
        }
        doc.setPath(at);
        if (doc.getNodeType() == 1) {
            int count = doc.getChildCount();
            for (int i = 1; i <= count; i++) {
                expand(doc, at + "/[" + i + "]", rest, rows);
            }
            return;
        }
        String steps = rest.startsWith("/") ? rest.substring(1) : rest;
        if (steps.isEmpty()) {
            rows.add(at);
            return;
        }
        int slash = steps.indexOf('/');
        expand(doc, at + "/" + (slash < 0 ? steps : steps.substring(0, slash)), slash < 0 ? "" : steps.substring(slash), rows);
    }

    /**
     * The document at the settings' uri: a file of the Location folder, or the response to a
     * request with the settings' parameters, headers and body (data), its headers named in
     * pushresponseheader kept as header:name settings.
     */
    private static String read(Request request, PropertyBag bag) throws AuthException {
        String uri = bag.getString("uri");
        if (StorageReader.isStorageUri(request, uri)) {
            return StorageReader.readText(request, uri);
        }
        if (!StringUtils.startsWith(uri, "http://", true) && !StringUtils.startsWith(uri, "https://", true)) {
            RequestContext connection = (RequestContext) request.getAttribute("connection");
            File file = StringUtils.startsWith(uri, "file:", true) ? new File(StringUtils.fileUrlToPath(uri)) : new File(uri);
            if (!file.isAbsolute() && connection.getRoot() != null) {
                file = new File(connection.getRoot(), file.getPath());
            }
            try {
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            } catch (java.io.IOException e) {
                throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "Could not read the file {0}: {1}", uri, StringUtils.getMessage(e));
            }
        }
        bag.setValue("url", uri);
        HttpCall call = new HttpCall(request);
        try {
            for (int i = 0; i < bag.getCount("paramname"); i++) {
                call.addParameter(bag.getStringAt("paramname", i), bag.getStringAt("paramvalue", i));
            }
            String data = bag.getString("data");
            if (!StringUtils.isEmpty(data)) {
                call.setBody(data);
            }
            String text = call.send(StringUtils.defaultIfEmpty(bag.getString("httpmethod"), StringUtils.isEmpty(data) ? "GET" : "POST"));
            for (String name : bag.getValues("pushresponseheader")) {
                List<String> value = call.getResponseHeaders().get(name);
                bag.setValue("header:" + name, value == null ? null : String.join(", ", value));
            }
            return text;
        } finally {
            call.close();
        }
    }
}
