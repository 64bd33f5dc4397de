// Stand-in for an OData service (tests and README runs only): an HTTP server on 127.0.0.1 over
// in-memory entity sets that it serves and changes as it is asked, with $metadata, the version
// headers, a CSRF token it checks, and the sign-ins of SignInStandIn when they are switched on.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The OData stand-in, under /svc/ (namespace NS):
 * <ul>
 * <li>Customers (key CustomerID Edm.Int32; Name); Orders (key OrderID Edm.Int32; Name, Amount
 * Edm.Decimal, Address of the complex type NS.Address with City and Street, the navigation
 * Customer to Customers); Items (key OrderID Edm.Int32 and Line Edm.String; Qty); Products (key
 * ProductID Edm.Int32, alternate key Code; Name).</li>
 * <li>{@code GET /svc/$metadata}: the CSDL of the version; {@code GET /svc/}: the service
 * document; with {@code X-CSRF-Token: Fetch} a new token (X-CSRF-Token) and session cookie.</li>
 * <li>{@code GET Set}, {@code GET Set(key)} with $select, $expand=Customer, $filter (Name eq
 * 'x'); {@code POST Set} (JSON or Atom entry, Customer@odata.bind or an Atom link);
 * {@code PATCH / MERGE Set(key)}; {@code PUT Set(key)} creates or replaces; {@code DELETE
 * Set(key)}. A key is 5, 'x', A=1,B='x' or the alternate Code='x'. If-Match is checked against
 * the entity's etag.</li>
 * <li>The version: OData-Version (4.0) or DataServiceVersion (2.0, 3.0) on every answer, JSON as
 * the version writes it ({"value": [...]} or {"d": {"results": [...]}}), Atom when asked for.</li>
 * <li>{@code POST /svc/$batch} (multipart/mixed, changesets too): each part is served as its own
 * request, in order, and answered as a part of one changeset answer.</li>
 * <li>With the CSRF check on, a write needs the current token and session cookie, else 403.</li>
 * </ul>
 * Every request is kept in {@link #getReceived()}.
 */
public class ODataStandIn {
    /** One request as received. */
    public static class Received {
        public final String method;
        public final String uri;
        public final Map<String, List<String>> headers;
        public final String body;

        Received(String method, String uri, Map<String, List<String>> headers, String body) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }

        /** The first value of the header, or null. */
        public String header(String name) {
            for (Map.Entry<String, List<String>> e : this.headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    /** An entity set: its key properties, property types, alternate key and navigations. */
    static class EntitySet {
        final String name;
        final String type;
        final List<String> keys;
        final Map<String, String> types = new LinkedHashMap<String, String>();
        final Map<String, String> navigations = new LinkedHashMap<String, String>();
        String alternateKey;
        final Map<String, Map<String, Object>> rows = new LinkedHashMap<String, Map<String, Object>>();

        EntitySet(String name, String type, String... keys) {
            this.name = name;
            this.type = type;
            this.keys = java.util.Arrays.asList(keys);
        }
    }

    private final HttpServer server;
    private final java.util.concurrent.ExecutorService executor = java.util.concurrent.Executors.newCachedThreadPool();
    private final String version;
    private final Map<String, EntitySet> sets = new LinkedHashMap<String, EntitySet>();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    private boolean csrf;
    private String token;
    private String session;
    private SignInStandIn signIn;

    /** A stand-in of the OData version ("4.0", "3.0" or "2.0") on the port (0 picks one). */
    public ODataStandIn(int port, String version) throws IOException {
        this.version = version;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/svc/", this::handle);
        // A $batch serves its parts by sending them to this server, so requests run on threads of their own.
        this.server.setExecutor(this.executor);
        EntitySet customers = new EntitySet("Customers", "Customer", "CustomerID");
        customers.types.put("CustomerID", "Edm.Int32");
        customers.types.put("Name", "Edm.String");
        EntitySet orders = new EntitySet("Orders", "Order", "OrderID");
        orders.types.put("OrderID", "Edm.Int32");
        orders.types.put("Name", "Edm.String");
        orders.types.put("Amount", "Edm.Decimal");
        orders.types.put("Address", "NS.Address");
        orders.navigations.put("Customer", "Customers");
        EntitySet items = new EntitySet("Items", "Item", "OrderID", "Line");
        items.types.put("OrderID", "Edm.Int32");
        items.types.put("Line", "Edm.String");
        items.types.put("Qty", "Edm.Int32");
        EntitySet products = new EntitySet("Products", "Product", "ProductID");
        products.types.put("ProductID", "Edm.Int32");
        products.types.put("Code", "Edm.String");
        products.types.put("Name", "Edm.String");
        products.alternateKey = "Code";
        for (EntitySet s : new EntitySet[] { customers, orders, items, products }) {
            this.sets.put(s.name, s);
        }
        put(customers, row("CustomerID", 5, "Name", "Contoso"));
        put(customers, row("CustomerID", 7, "Name", "Fabrikam"));
        Map<String, Object> order = row("OrderID", 1, "Name", "First", "Amount", new BigDecimal("12.50"));
        order.put("Address", row("City", "Oslo", "Street", "Main 1"));
        order.put("Customer", "5");
        put(orders, order);
        put(items, row("OrderID", 1, "Line", "a", "Qty", 2));
        put(products, row("ProductID", 1, "Code", "P-1", "Name", "Pen"));
    }

    private static Map<String, Object> row(Object... pairs) {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            row.put((String) pairs[i], pairs[i + 1] instanceof Integer ? BigDecimal.valueOf((Integer) pairs[i + 1]) : pairs[i + 1]);
        }
        return row;
    }

    private static void put(EntitySet set, Map<String, Object> row) {
        row.put("@version", 1);
        set.rows.put(keyOf(set, row), row);
    }

    private static String keyOf(EntitySet set, Map<String, Object> row) {
        StringBuilder sb = new StringBuilder();
        for (String k : set.keys) {
            sb.append(sb.length() > 0 ? "," : "").append(k).append('=').append(String.valueOf(row.get(k)));
        }
        return sb.toString();
    }

    public ODataStandIn start() {
        this.server.start();
        return this;
    }

    public void stop() {
        this.server.stop(0);
        this.executor.shutdownNow();
    }

    public int getPort() {
        return this.server.getAddress().getPort();
    }

    /** The service URL: http://127.0.0.1:port/svc/. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/svc/";
    }

    HttpServer getServer() {
        return this.server;
    }

    public List<Received> getReceived() {
        return this.received;
    }

    /** Turns the CSRF check of writes on. */
    public ODataStandIn requireCsrfToken() {
        this.csrf = true;
        return this;
    }

    /** Makes the token handed out so far stale: the next write with it gets a 403. */
    public void expireToken() {
        this.token = UUID.randomUUID().toString();
    }

    /** Asks the sign-in stand-in to accept each request before it is served. */
    void setSignIn(SignInStandIn signIn) {
        this.signIn = signIn;
    }

    /** The values of the entity of the set with the key values ("5", "A=1,B=x"), or null. */
    public Map<String, Object> entity(String set, String key) {
        return this.sets.get(set).rows.get(key.contains("=") ? key : this.sets.get(set).keys.get(0) + "=" + key);
    }

    private boolean v4() {
        return this.version.startsWith("4");
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        this.received.add(new Received(ex.getRequestMethod(), ex.getRequestURI().toString(),
                new LinkedHashMap<String, List<String>>(ex.getRequestHeaders()), body));
        try {
            if (this.signIn != null && !this.signIn.accepts(ex)) {
                send(ex, 401, "text/plain", "Sign in first.");
                return;
            }
            serve(ex, body);
        } catch (Failure f) {
            // Errors take the OData 4.0 JSON shape whatever the version. An OData 2.0 or 3.0
            // verbose JSON error instead nests the text as message: {"lang", "value"}, so a client
            // that reads the older shape finds no message value in these answers.
            send(ex, f.status, "application/json", "{\"error\":{\"code\":\"" + f.status + "\",\"message\":\"" + esc(f.getMessage()) + "\"}}");
        } catch (RuntimeException e) {
            send(ex, 400, "application/json", "{\"error\":{\"code\":\"400\",\"message\":\"" + esc(String.valueOf(e.getMessage())) + "\"}}");
        }
    }

    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void serve(HttpExchange ex, String body) throws IOException {
        String method = ex.getRequestMethod().toUpperCase();
        String path = ex.getRequestURI().getRawPath().substring("/svc/".length());
        String query = ex.getRequestURI().getRawQuery();
        boolean atom = String.valueOf(ex.getRequestHeaders().getFirst("Accept")).contains("atom");
        if (path.isEmpty() || path.equals("$metadata")) {
            if ("Fetch".equalsIgnoreCase(ex.getRequestHeaders().getFirst("X-CSRF-Token"))) {
                if (this.token == null || this.session == null) {
                    this.token = UUID.randomUUID().toString();
                    this.session = UUID.randomUUID().toString();
                }
                ex.getResponseHeaders().add("X-CSRF-Token", this.token);
                ex.getResponseHeaders().add("Set-Cookie", "SAP_SESSIONID=" + this.session + "; Path=/");
            }
            if (path.isEmpty()) {
                // The service document uses the 4.0 shape {"value":[{"name","url"}]} for every
                // version. An OData 2.0 JSON service document is {"d":{"EntitySets":[names]}}
                // instead, and this path never sends an AtomPub service document, even when Atom
                // is asked for.
                StringBuilder sb = new StringBuilder("{\"value\":[");
                for (String s : this.sets.keySet()) {
                    sb.append(sb.length() > 10 ? "," : "").append("{\"name\":\"").append(s).append("\",\"url\":\"").append(s).append("\"}");
                }
                send(ex, 200, "application/json", sb.append("]}").toString());
            } else {
                send(ex, 200, "application/xml", metadata());
            }
            return;
        }
        if (!method.equals("GET") && this.csrf) {
            String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
            if (this.token == null || !this.token.equals(ex.getRequestHeaders().getFirst("X-CSRF-Token"))
                    || !cookie.contains("SAP_SESSIONID=" + this.session)) {
                ex.getResponseHeaders().add("X-CSRF-Token", "Required");
                throw new Failure(403, "CSRF token validation failed");
            }
        }
        if (path.equals("$batch") && method.equals("POST")) {
            batch(ex, body);
            return;
        }
        String decoded = URLDecoder.decode(path.replace("+", "%2B"), StandardCharsets.UTF_8);
        int open = decoded.indexOf('(');
        String setName = open < 0 ? decoded : decoded.substring(0, open);
        EntitySet set = this.sets.get(setName);
        if (set == null) {
            throw new Failure(404, "Resource not found for the segment '" + setName + "'.");
        }
        // Of the query options, only $filter, $select and $expand are read below. $top, $skip,
        // $orderby and $count are accepted but ignored, whereas an OData service applies them, so
        // a collection always comes back whole, in the order of the set's map.
        Map<String, String> params = params(query);
        if (open < 0) {
            if (method.equals("GET")) {
                List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> r : set.rows.values()) {
                    if (matches(r, params.get("$filter"))) {
                        rows.add(r);
                    }
                }
                sendRows(ex, set, rows, params, atom);
            } else if (method.equals("POST")) {
                Map<String, Object> row = new LinkedHashMap<String, Object>();
                read(set, body, String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), row);
                for (String k : set.keys) {
                    if (row.get(k) == null) {
                        if (set.types.get(k).equals("Edm.Int32")) {
                            row.put(k, BigDecimal.valueOf(set.rows.size() + 100));
                        } else {
                            throw new Failure(400, "The key property " + k + " is missing.");
                        }
                    }
                }
                if (set.rows.containsKey(keyOf(set, row))) {
                    throw new Failure(409, "The entity already exists.");
                }
                put(set, row);
                ex.getResponseHeaders().add("Location", getUrl() + set.name + "(" + literals(set, row) + ")");
                sendEntity(ex, 201, set, row, params, atom);
            } else {
                throw new Failure(405, "The method is not allowed on an entity set.");
            }
            return;
        }
        String keyText = decoded.substring(open + 1, decoded.lastIndexOf(')'));
        Map<String, Object> found = find(set, keyText);
        if (method.equals("PUT")) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            read(set, body, String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), row);
            Map<String, Object> key = keyValues(set, keyText);
            if (found != null) {
                checkEtag(ex, found);
                for (String k : set.keys) {
                    row.put(k, found.get(k));
                }
                row.put("@version", (Integer) found.get("@version") + 1);
                set.rows.remove(keyOf(set, found));
                set.rows.put(keyOf(set, row), row);
                sendEntity(ex, 200, set, row, params, atom);
            } else {
                row.putAll(key);
                if (set.alternateKey != null && key.containsKey(set.alternateKey) && row.get(set.keys.get(0)) == null) {
                    row.put(set.keys.get(0), BigDecimal.valueOf(set.rows.size() + 100));
                }
                put(set, row);
                ex.getResponseHeaders().add("Location", getUrl() + set.name + "(" + literals(set, row) + ")");
                sendEntity(ex, 201, set, row, params, atom);
            }
            return;
        }
        if (found == null) {
            throw new Failure(404, "No entity " + set.name + "(" + keyText + ").");
        }
        if (method.equals("GET")) {
            sendEntity(ex, 200, set, found, params, atom);
        } else if (method.equals("PATCH") || method.equals("MERGE")) {
            checkEtag(ex, found);
            read(set, body, String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")), found);
            found.put("@version", (Integer) found.get("@version") + 1);
            send(ex, 204, null, "");
        } else if (method.equals("DELETE")) {
            checkEtag(ex, found);
            set.rows.remove(keyOf(set, found));
            send(ex, 204, null, "");
        } else {
            throw new Failure(405, "The method is not allowed on an entity.");
        }
    }

    /**
     * A $batch: each application/http part (in a changeset or not) is sent to the service as its
     * own request, with the batch's cookies and tokens, in order; the answers come back as parts
     * of one changeset answer.
     */
    private void batch(HttpExchange ex, String body) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        List<String> requests = new ArrayList<String>();
        batchParts(body, type, requests);
        java.net.http.HttpClient client = java.net.http.HttpClient.newBuilder().proxy(java.net.http.HttpClient.Builder.NO_PROXY).build();
        String changeset = "changesetresponse_" + UUID.randomUUID();
        StringBuilder answer = new StringBuilder();
        // Parts run one after another as separate requests, so a changeset is not all-or-nothing.
        // A part that fails leaves the changes of earlier parts in place, whereas in OData a
        // changeset that fails applies none of its requests. A Content-ID reference such as $1 in
        // a later part's URL is sent as a path of its own, and its set is not found.
        for (String request : requests) {
            int blank = request.indexOf("\r\n\r\n");
            String[] head = (blank < 0 ? request : request.substring(0, blank)).split("\r\n");
            String[] line = head[0].split(" ");
            java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest.newBuilder(java.net.URI.create(getUrl() + line[1]));
            for (int i = 1; i < head.length; i++) {
                int colon = head[i].indexOf(':');
                b.header(head[i].substring(0, colon).trim(), head[i].substring(colon + 1).trim());
            }
            for (String h : new String[] { "Cookie", "X-CSRF-Token", "X-SAP-LogonToken", "OData-Version" }) {
                if (ex.getRequestHeaders().getFirst(h) != null) {
                    b.header(h, ex.getRequestHeaders().getFirst(h));
                }
            }
            String content = blank < 0 ? "" : request.substring(blank + 4);
            b.method(line[0], content.isEmpty() ? java.net.http.HttpRequest.BodyPublishers.noBody() : java.net.http.HttpRequest.BodyPublishers.ofString(content));
            java.net.http.HttpResponse<String> r;
            try {
                r = client.send(b.build(), java.net.http.HttpResponse.BodyHandlers.ofString());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
            // Every answer, even one to a GET sent outside any changeset, goes into the single
            // changeset part. OData answers a retrieve request outside a changeset as a top-level
            // part of the batch response, and answers a failed changeset with one error response
            // in its place.
            answer.append("--").append(changeset).append("\r\nContent-Type: application/http\r\nContent-Transfer-Encoding: binary\r\n\r\n")
                    .append("HTTP/1.1 ").append(r.statusCode()).append(" \r\n");
            for (String h : new String[] { "Location", "ETag", "Content-Type" }) {
                if (r.headers().firstValue(h).isPresent()) {
                    answer.append(h).append(": ").append(r.headers().firstValue(h).get()).append("\r\n");
                }
            }
            answer.append("\r\n").append(r.body()).append("\r\n");
        }
        answer.append("--").append(changeset).append("--\r\n");
        String outer = "batchresponse_" + UUID.randomUUID();
        send(ex, 200, "multipart/mixed; boundary=" + outer, "--" + outer + "\r\nContent-Type: multipart/mixed; boundary=" + changeset
                + "\r\n\r\n" + answer + "--" + outer + "--\r\n");
    }

    private static void batchParts(String body, String type, List<String> requests) {
        int b = type.toLowerCase().indexOf("boundary=");
        if (b < 0) {
            throw new Failure(400, "A $batch needs a multipart/mixed body with its boundary.");
        }
        String boundary = type.substring(b + 9).split(";")[0].trim();
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            String p = part.startsWith("\r\n") ? part.substring(2) : part;
            if (p.startsWith("--") || p.trim().isEmpty()) {
                continue;
            }
            int blank = p.indexOf("\r\n\r\n");
            String headers = blank < 0 ? p : p.substring(0, blank);
            String rest = blank < 0 ? "" : p.substring(blank + 4);
            String partType = "";
            for (String line : headers.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) {
                    partType = line.substring(13).trim();
                }
            }
            if (partType.toLowerCase().startsWith("multipart/mixed")) {
                batchParts(rest, partType, requests);
            } else {
                requests.add(rest.endsWith("\r\n") ? rest.substring(0, rest.length() - 2) : rest);
            }
        }
    }

    private static void checkEtag(HttpExchange ex, Map<String, Object> row) {
        String match = ex.getRequestHeaders().getFirst("If-Match");
        if (match != null && !match.equals("*") && !match.equals(etag(row))) {
            throw new Failure(412, "The etag " + match + " does not match " + etag(row) + ".");
        }
    }

    private static String etag(Map<String, Object> row) {
        return "W/\"" + row.get("@version") + "\"";
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String p : query == null ? new String[0] : query.split("&")) {
            int eq = p.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /** Only "Name eq 'x'" filters (one term). */
    private static boolean matches(Map<String, Object> row, String filter) {
        if (filter == null) {
            return true;
        }
        String[] parts = filter.split(" eq ", 2);
        String value = parts[1].trim().replaceAll("^'|'$", "");
        return value.equals(String.valueOf(row.get(parts[0].trim())));
    }

    /** The key values of a key predicate: 5, 'x', A=1,B='x' or the alternate key Code='x'. */
    private static Map<String, Object> keyValues(EntitySet set, String keyText) {
        Map<String, Object> key = new LinkedHashMap<String, Object>();
        List<String> parts = new ArrayList<String>();
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for (char c : keyText.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == ',' && !quoted) {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        parts.add(part.toString());
        for (int i = 0; i < parts.size(); i++) {
            String p = parts.get(i).trim();
            int eq = p.indexOf('=');
            String name = eq < 0 ? set.keys.get(i) : p.substring(0, eq).trim();
            String literal = eq < 0 ? p : p.substring(eq + 1).trim();
            if (!set.types.containsKey(name)) {
                throw new Failure(400, "The key property " + name + " is not a property of " + set.type + ".");
            }
            key.put(name, literal.startsWith("'") ? literal.substring(1, literal.length() - 1).replace("''", "'")
                    : new BigDecimal(literal.replaceAll("[LMdf]$", "")));
        }
        return key;
    }

    private static Map<String, Object> find(EntitySet set, String keyText) {
        Map<String, Object> key = keyValues(set, keyText);
        if (set.alternateKey != null && key.size() == 1 && key.containsKey(set.alternateKey)) {
            for (Map<String, Object> r : set.rows.values()) {
                if (String.valueOf(key.get(set.alternateKey)).equals(String.valueOf(r.get(set.alternateKey)))) {
                    return r;
                }
            }
            return null;
        }
        if (!key.keySet().containsAll(set.keys) || key.size() != set.keys.size()) {
            throw new Failure(400, "The key predicate (" + keyText + ") does not name the key of " + set.type + ": " + set.keys + ".");
        }
        return set.rows.get(keyOf(set, key));
    }

    private static String literals(EntitySet set, Map<String, Object> row) {
        StringBuilder sb = new StringBuilder();
        for (String k : set.keys) {
            Object v = row.get(k);
            String lit = v instanceof String ? "'" + v + "'" : String.valueOf(v);
            sb.append(sb.length() > 0 ? "," : "").append(set.keys.size() > 1 ? k + "=" : "").append(lit);
        }
        return sb.toString();
    }

    /** Reads a JSON or Atom entity into the row, with the types of the set. */
    private void read(EntitySet set, String body, String contentType, Map<String, Object> row) {
        if (contentType.contains("atom") || body.trim().startsWith("<")) {
            readAtom(set, body, row);
            return;
        }
        Object doc = Json.parse(body);
        if (!(doc instanceof Map)) {
            throw new Failure(400, "The body is no JSON object.");
        }
        for (Map.Entry<String, Object> e : ((Map<String, Object>) doc).entrySet()) {
            String name = e.getKey();
            if (name.startsWith("@odata.") || name.equals("__metadata")) {
                continue;
            }
            if (name.endsWith("@odata.bind")) {
                bind(set, name.substring(0, name.indexOf('@')), e.getValue() == null ? null : String.valueOf(e.getValue()), row);
                continue;
            }
            if (!set.types.containsKey(name)) {
                throw new Failure(400, "The property '" + name + "' does not exist on type '" + set.type + "'.");
            }
            row.put(name, coerce(set.types.get(name), e.getValue()));
        }
    }

    private void bind(EntitySet set, String navigation, String target, Map<String, Object> row) {
        if (!set.navigations.containsKey(navigation)) {
            throw new Failure(400, "The navigation property '" + navigation + "' does not exist on type '" + set.type + "'.");
        }
        if (target == null) {
            row.put(navigation, null);
            return;
        }
        String t = target.replaceFirst("^.*?/?(" + set.navigations.get(navigation) + "\\()", "$1");
        EntitySet related = this.sets.get(set.navigations.get(navigation));
        if (!t.startsWith(related.name + "(")) {
            throw new Failure(400, "The bind of " + navigation + " must name an entity of " + related.name + ": " + target);
        }
        Map<String, Object> entity = find(related, t.substring(related.name.length() + 1, t.lastIndexOf(')')));
        if (entity == null) {
            throw new Failure(400, "The bound entity " + target + " does not exist.");
        }
        row.put(navigation, String.valueOf(entity.get(related.keys.get(0))));
    }

    private void readAtom(EntitySet set, String body, Map<String, Object> row) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element entry = f.newDocumentBuilder().parse(new InputSource(new StringReader(body))).getDocumentElement();
            NodeList links = entry.getElementsByTagNameNS("http://www.w3.org/2005/Atom", "link");
            for (int i = 0; i < links.getLength(); i++) {
                Element link = (Element) links.item(i);
                String rel = link.getAttribute("rel");
                if (rel.contains("/related/") && link.hasAttribute("href")) {
                    bind(set, rel.substring(rel.lastIndexOf('/') + 1), link.getAttribute("href"), row);
                }
            }
            NodeList props = entry.getElementsByTagNameNS("*", "properties");
            for (Node c = props.getLength() > 0 ? props.item(0).getFirstChild() : null; c != null; c = c.getNextSibling()) {
                if (c instanceof Element) {
                    Element e = (Element) c;
                    String name = e.getLocalName();
                    if (!set.types.containsKey(name)) {
                        throw new Failure(400, "The property '" + name + "' does not exist on type '" + set.type + "'.");
                    }
                    if (set.types.get(name).equals("NS.Address")) {
                        Map<String, Object> complex = new LinkedHashMap<String, Object>();
                        for (Node m = e.getFirstChild(); m != null; m = m.getNextSibling()) {
                            if (m instanceof Element) {
                                complex.put(m.getLocalName(), m.getTextContent());
                            }
                        }
                        row.put(name, complex);
                    } else {
                        row.put(name, "true".equals(e.getAttributeNS("*", "null")) ? null : coerce(set.types.get(name), e.getTextContent()));
                    }
                }
            }
        } catch (Failure f) {
            throw f;
        } catch (Exception e) {
            throw new Failure(400, "The Atom entry cannot be read: " + e.getMessage());
        }
    }

    private static Object coerce(String type, Object value) {
        if (value == null) {
            return null;
        }
        if (type.equals("NS.Address")) {
            if (!(value instanceof Map)) {
                throw new Failure(400, "Address must be an object of type NS.Address.");
            }
            for (String k : ((Map<String, Object>) value).keySet()) {
                if (!k.equals("City") && !k.equals("Street") && !k.startsWith("@")) {
                    throw new Failure(400, "The property '" + k + "' does not exist on type 'NS.Address'.");
                }
            }
            return value;
        }
        if (type.equals("Edm.Int32") || type.equals("Edm.Decimal")) {
            return new BigDecimal(String.valueOf(value));
        }
        return String.valueOf(value);
    }

    private void sendRows(HttpExchange ex, EntitySet set, List<Map<String, Object>> rows, Map<String, String> params, boolean atom) throws IOException {
        if (atom) {
            StringBuilder sb = new StringBuilder("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:d=\"" + dataNs() + "\" xmlns:m=\"" + metaNs() + "\">");
            for (Map<String, Object> r : rows) {
                sb.append(atomEntry(set, r));
            }
            send(ex, 200, "application/atom+xml", sb.append("</feed>").toString());
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> r : rows) {
            sb.append(sb.length() > 0 ? "," : "").append(json(set, r, params));
        }
        send(ex, 200, "application/json", v4() ? "{\"@odata.context\":\"" + getUrl() + "$metadata#" + set.name + "\",\"value\":[" + sb + "]}"
                : "{\"d\":{\"results\":[" + sb + "]}}");
    }

    private void sendEntity(HttpExchange ex, int status, EntitySet set, Map<String, Object> row, Map<String, String> params, boolean atom)
            throws IOException {
        ex.getResponseHeaders().add("ETag", etag(row));
        if (atom) {
            send(ex, status, "application/atom+xml", atomEntry(set, row).replace("<entry>", "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:d=\""
                    + dataNs() + "\" xmlns:m=\"" + metaNs() + "\">"));
        } else {
            // A single entity in 4.0 JSON carries no @odata.context here, unlike the collection
            // answer above. With minimal metadata, OData 4.0 JSON names the context URL at the
            // root of every payload.
            send(ex, status, "application/json", v4() ? json(set, row, params) : "{\"d\":" + json(set, row, params) + "}");
        }
    }

    private String json(EntitySet set, Map<String, Object> row, Map<String, String> params) {
        StringBuilder sb = new StringBuilder("{");
        String uri = getUrl() + set.name + "(" + literals(set, row) + ")";
        if (v4()) {
            sb.append("\"@odata.etag\":\"").append(esc(etag(row))).append("\"");
        } else {
            sb.append("\"__metadata\":{\"uri\":\"").append(uri).append("\",\"type\":\"NS.").append(set.type).append("\",\"etag\":\"")
                    .append(esc(etag(row))).append("\"}");
        }
        String select = params.get("$select");
        List<String> selected = select == null ? null : java.util.Arrays.asList(select.split(","));
        for (String p : set.types.keySet()) {
            if (selected == null || selected.contains(p) || set.keys.contains(p)) {
                sb.append(",\"").append(p).append("\":").append(value(set.types.get(p), row.get(p)));
            }
        }
        String expand = params.get("$expand");
        for (String nav : set.navigations.keySet()) {
            // An $expand item must equal the navigation name exactly, so a nested form such as
            // Customer($select=Name) expands nothing here, whereas OData 4.0 applies the nested
            // options. Expansion also reaches one level only, because the related entity is
            // written with empty params.
            if (expand != null && java.util.Arrays.asList(expand.split(",")).contains(nav)) {
                EntitySet related = this.sets.get(set.navigations.get(nav));
                Object key = row.get(nav);
                Map<String, Object> target = key == null ? null : related.rows.get(related.keys.get(0) + "=" + key);
                sb.append(",\"").append(nav).append("\":").append(target == null ? "null" : json(related, target, Collections.emptyMap()));
            }
        }
        return sb.append("}").toString();
    }

    private String value(String type, Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                sb.append(sb.length() > 1 ? "," : "").append('"').append(e.getKey()).append("\":").append(value("Edm.String", e.getValue()));
            }
            return sb.append("}").toString();
        }
        if (v instanceof BigDecimal) {
            return type.equals("Edm.Decimal") && !v4() ? "\"" + ((BigDecimal) v).toPlainString() + "\"" : ((BigDecimal) v).toPlainString();
        }
        return "\"" + esc(String.valueOf(v)) + "\"";
    }

    private String atomEntry(EntitySet set, Map<String, Object> row) {
        // Atom entries carry only an id and the properties. RFC 4287 also requires title, updated
        // and author, and OData Atom entries carry a category and edit and navigation links, so a
        // client looking for those finds none here.
        StringBuilder sb = new StringBuilder("<entry><id>" + getUrl() + set.name + "(" + xml(literals(set, row)) + ")</id>");
        sb.append("<content type=\"application/xml\"><m:properties>");
        for (String p : set.types.keySet()) {
            Object v = row.get(p);
            if (v instanceof Map) {
                sb.append("<d:").append(p).append(" m:type=\"NS.Address\">");
                for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                    sb.append("<d:").append(e.getKey()).append(">").append(xml(String.valueOf(e.getValue()))).append("</d:").append(e.getKey()).append(">");
                }
                sb.append("</d:").append(p).append(">");
            } else if (v == null) {
                sb.append("<d:").append(p).append(" m:null=\"true\"/>");
            } else {
                sb.append("<d:").append(p).append(">").append(xml(v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v)))
                        .append("</d:").append(p).append(">");
            }
        }
        return sb.append("</m:properties></content></entry>").toString();
    }

    private String dataNs() {
        return v4() ? "http://docs.oasis-open.org/odata/ns/data" : "http://schemas.microsoft.com/ado/2007/08/dataservices";
    }

    private String metaNs() {
        return v4() ? "http://docs.oasis-open.org/odata/ns/metadata" : "http://schemas.microsoft.com/ado/2007/08/dataservices/metadata";
    }

    /** The CSDL of the sets, in the form of the version. */
    private String metadata() {
        StringBuilder types = new StringBuilder("<ComplexType Name=\"Address\"><Property Name=\"City\" Type=\"Edm.String\"/>"
                + "<Property Name=\"Street\" Type=\"Edm.String\"/></ComplexType>");
        StringBuilder container = new StringBuilder();
        for (EntitySet s : this.sets.values()) {
            types.append("<EntityType Name=\"").append(s.type).append("\"><Key>");
            for (String k : s.keys) {
                types.append("<PropertyRef Name=\"").append(k).append("\"/>");
            }
            types.append("</Key>");
            for (Map.Entry<String, String> p : s.types.entrySet()) {
                types.append("<Property Name=\"").append(p.getKey()).append("\" Type=\"").append(p.getValue()).append("\"/>");
            }
            for (Map.Entry<String, String> n : s.navigations.entrySet()) {
                types.append("<NavigationProperty Name=\"").append(n.getKey()).append("\" Type=\"NS.")
                        .append(this.sets.get(n.getValue()).type).append("\"/>");
            }
            types.append("</EntityType>");
            container.append("<EntitySet Name=\"").append(s.name).append("\" EntityType=\"NS.").append(s.type).append("\"/>");
        }
        // Every version's schema uses the 4.0 edm namespace and writes each navigation with a Type
        // attribute. An OData 2.0 or 3.0 CSDL uses the edm namespace of its own version and
        // describes a navigation with Relationship, FromRole and ToRole over an Association, and
        // no Association is declared here.
        String schema = "<Schema Namespace=\"NS\" xmlns=\"http://docs.oasis-open.org/odata/ns/edm\">" + types
                + "<EntityContainer Name=\"Container\">" + container + "</EntityContainer></Schema>";
        if (v4()) {
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?><edmx:Edmx Version=\"4.0\" xmlns:edmx=\"http://docs.oasis-open.org/odata/ns/edmx\">"
                    + "<edmx:DataServices>" + schema + "</edmx:DataServices></edmx:Edmx>";
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><edmx:Edmx Version=\"1.0\" xmlns:edmx=\"http://schemas.microsoft.com/ado/2007/06/edmx\">"
                + "<edmx:DataServices m:DataServiceVersion=\"" + this.version + "\" xmlns:m=\"" + metaNs() + "\">" + schema
                + "</edmx:DataServices></edmx:Edmx>";
    }

    private void send(HttpExchange ex, int status, String type, String text) throws IOException {
        if (v4()) {
            ex.getResponseHeaders().add("OData-Version", "4.0");
        } else {
            ex.getResponseHeaders().add("DataServiceVersion", this.version + ";NetFx");
        }
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        if (type != null) {
            ex.getResponseHeaders().add("Content-Type", type + ";charset=utf-8");
        }
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static String esc(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A small JSON reader: objects as maps, arrays as lists, numbers as BigDecimal. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) {
                throw new Failure(400, "Invalid JSON at " + j.i + ".");
            }
            return v;
        }

        private void ws() {
            while (this.i < this.s.length() && Character.isWhitespace(this.s.charAt(this.i))) {
                this.i++;
            }
        }

        private Object value() {
            ws();
            if (this.i >= this.s.length()) {
                throw new Failure(400, "Invalid JSON: the text ends early.");
            }
            char c = this.s.charAt(this.i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                this.i++;
                ws();
                if (this.s.charAt(this.i) == '}') {
                    this.i++;
                    return m;
                }
                while (true) {
                    ws();
                    String k = (String) value();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                    if (this.s.charAt(this.i) == ',') {
                        this.i++;
                        continue;
                    }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<Object>();
                this.i++;
                ws();
                if (this.s.charAt(this.i) == ']') {
                    this.i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    ws();
                    if (this.s.charAt(this.i) == ',') {
                        this.i++;
                        continue;
                    }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                this.i++;
                while (this.s.charAt(this.i) != '"') {
                    char ch = this.s.charAt(this.i++);
                    if (ch == '\\') {
                        char e = this.s.charAt(this.i++);
                        sb.append(e == 'n' ? '\n' : e == 'r' ? '\r' : e == 't' ? '\t' : e == 'u' ? (char) Integer.parseInt(this.s.substring(this.i, this.i += 4), 16) : e);
                    } else {
                        sb.append(ch);
                    }
                }
                this.i++;
                return sb.toString();
            }
            for (String w : new String[] { "true", "false", "null" }) {
                if (this.s.startsWith(w, this.i)) {
                    this.i += w.length();
                    return w.equals("null") ? null : Boolean.valueOf(w);
                }
            }
            int start = this.i;
            while (this.i < this.s.length() && "+-0123456789.eE".indexOf(this.s.charAt(this.i)) >= 0) {
                this.i++;
            }
            if (start == this.i) {
                throw new Failure(400, "Invalid JSON at " + start + ".");
            }
            return new BigDecimal(this.s.substring(start, this.i));
        }

        private void expect(char c) {
            ws();
            if (this.i >= this.s.length() || this.s.charAt(this.i) != c) {
                throw new Failure(400, "Invalid JSON: expected " + c + " at " + this.i + ".");
            }
            this.i++;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        ODataStandIn standIn = new ODataStandIn(port, args.length > 1 ? args[1] : "4.0");
        if (args.length > 2 && args[2].equalsIgnoreCase("csrf")) {
            standIn.requireCsrfToken();
        }
        standIn.start();
        System.out.println("OData stand-in (version " + standIn.version + ") at " + standIn.getUrl());
    }
}
