/*
 * Sends one OData request built from the prepared values and turns the response into rows. execute
 * builds the URL with relative, and setHeaders rewrites the header:name/header:value lists in the
 * bag, merging duplicate names. For POST, PUT, PATCH and MERGE, body assembles the entity through
 * ValueFormatter. The response is parsed by its Content-Type with ODataResponse.readJson or
 * readAtom, and every entity is pushed with the status, content and headers. ODataBatchRequest
 * calls the static helpers relative, setHeaders, first, body and reason as well.
 */
package DravoDor;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Sends one OData request from the values an ODataRequestBuilder prepared and gives the entities
 * of the response as rows.
 * <ul>
 * <li>The URL: the service url, then the id (a key predicate such as Orders(5)) or else the
 * entityset, then odata:path when given, and the query odata:query.</li>
 * <li>The method odata:method (GET when none); POST, PUT and PATCH send the entity: the
 * propertyname#, propertyvalue#, propertyisnull# and propertytype# lists (a name with a dot is a
 * member of a complex property) and the link text (the relations), as JSON when the format is
 * JSON, else as an Atom entry.</li>
 * <li>Headers: Accept and Content-Type of the format, the version (OData-Version from 4.0, else
 * DataServiceVersion and MaxDataServiceVersion), If-Match with the etag, and the header:name /
 * header:value of the values.</li>
 * <li>Each row: the properties of an entity (members of complex and expanded properties as
 * Parent_Member, annotations without their @), id (the entity's URL: Location, @odata.id or
 * __metadata.uri), http:statuscode, http:content, and the response headers as odata:header_name /
 * odata:header_value (Set-Cookie as cookies). A response without entities gives one row.</li>
 * </ul>
 * An error status is an error "HTTP protocol error. status reason: detail".
 */
public class ODataEntityRequest implements Authenticator {
    @Override
    public String getName() {
        return "odataEntityRequest";
    }

    @Override
    public void execute(Request request) throws AuthException {
        PropertyBag bag = HttpSettings.requestBag(request);
        // A missing or unparseable odataversion counts as 3.0.
        double version = StringUtils.parseDouble(bag.getString("odataversion"), 3.0);
        String format = StringUtils.defaultIfEmpty(bag.getString("format"), "");
        // JSON when the format says so, else Atom, as ODataRequestBuilder.selectContentType picks.
        boolean atom = !format.toLowerCase().contains("json");
        String method = StringUtils.defaultIfEmpty(bag.getString("odata:method"), "GET").toUpperCase();

        String base = StringUtils.defaultIfEmpty(bag.getString("url"), "");
        // A slash is inserted only between a non-empty base without a trailing slash and the
        // relative path.
        String url = base + (base.isEmpty() || base.endsWith("/") ? "" : "/") + relative(bag);

        // This must run before the send, because it rewrites the header lists that
        // HttpRequestSettings reads from the bag.
        setHeaders(request, bag, version, atom, method);
        bag.remove("postdata");
        // MERGE also carries an entity here, although setHeaders and the body get no special
        // handling for it.
        boolean hasBody = method.equals("POST") || method.equals("PUT") || method.equals("PATCH") || method.equals("MERGE");
        if (hasBody) {
            bag.setValue("contenttype", atom ? "application/atom+xml" : "application/json");
        }

        Object connection = request.getAttribute("connection");
        // The logger is taken only when the connection attribute is a ConnectionProps, otherwise
        // null.
        HttpRequestSettings config = new HttpRequestSettings(bag, connection instanceof ConnectionProps ? ((ConnectionProps) connection).getLogger() : null);
        config.setTargetUrl(url);
        HttpCall call = new HttpCall(config);
        String content;
        try {
            if (hasBody) {
                // The body is built inside the try, so the call is still closed when formatting
                // throws.
                call.setBody(body(bag, version, atom, request));
            }
            content = call.send(method);
        } catch (AuthException e) {
            if (call.getStatusCode() >= 400) {
                // "HTTP protocol error. 404: x" becomes "HTTP protocol error. 404 Not Found: x"; a
                // message without that prefix stays as it is.
                throw ErrorFactory.wrapWithMessage(e, StringUtils.getMessage(e).replaceFirst(
                        "^HTTP protocol error\\. " + call.getStatusCode() + ":", "HTTP protocol error. " + call.getStatusCode() + " " + reason(call.getStatusCode()) + ":"));
            }
            throw e;
        } finally {
            call.close();
        }

        List<Map<String, String>> entities = new java.util.ArrayList<Map<String, String>>();
        // first looks the header up by its exact key, so the response map's spelling of
        // Content-Type matters.
        String type = first(call.getResponseHeaders(), "Content-Type");
        // JSON is checked before Atom; an empty body or any other type gives no entities.
        if (!StringUtils.isEmpty(content) && type != null && type.contains("json")) {
            entities = ODataResponse.readJson(content);
        } else if (!StringUtils.isEmpty(content) && type != null && type.contains("atom")) {
            entities = ODataResponse.readAtom(content);
        }
        if (entities.isEmpty()) {
            // An empty row keeps one push, so a bodiless response such as 204 still returns its
            // status and headers.
            entities.add(new java.util.LinkedHashMap<String, String>());
        }
        for (Map<String, String> entity : entities) {
            for (Map.Entry<String, String> e : entity.entrySet()) {
                request.setValue(e.getKey(), e.getValue());
            }
            String location = first(call.getResponseHeaders(), "Location");
            // Location replaces the id read from the body only when there is exactly one entity.
            if (entities.size() == 1 && !StringUtils.isEmpty(location)) {
                request.setValue("id", location);
            }
            request.setValue("http:statuscode", String.valueOf(call.getStatusCode()));
            request.setValue("http:content", content);
            // i indexes the parallel header lists, rising by one for each response header.
            int i = 0;
            for (Map.Entry<String, List<String>> h : call.getResponseHeaders().entrySet()) {
                if (h.getKey().equalsIgnoreCase("Set-Cookie")) {
                    StringBuilder cookies = new StringBuilder();
                    for (String c : h.getValue()) {
                        // Each cookie is cut to its name=value: "a=1; Path=/" and "b=2; HttpOnly"
                        // give "a=1; b=2".
                        cookies.append(cookies.length() > 0 ? "; " : "").append(c.split(";")[0].trim());
                    }
                    request.setValueAt("odata:header_name", "cookies", i);
                    request.setValueAt("odata:header_value", cookies.toString(), i++);
                } else {
                    request.setValueAt("odata:header_name", h.getKey(), i);
                    // A header with several values is sent back as one value joined by ", ".
                    request.setValueAt("odata:header_value", String.join(", ", h.getValue()), i++);
                }
            }
            request.push();
        }
    }

    /** The request's URL under the service: the id, else the entity set, then odata:path and the odata:query. */
    static String relative(PropertyBag bag) throws AuthException {
        // id wins over entityset, and both missing leave an empty path.
        StringBuilder url = new StringBuilder(StringUtils.defaultIfEmpty(bag.getString("id"), StringUtils.defaultIfEmpty(bag.getString("entityset"), "")));
        if (!StringUtils.isEmpty(bag.getString("odata:path"))) {
            // Id "Orders(5)" with path "Items" and query "$top=1" gives "Orders(5)/Items?$top=1";
            // the query is appended as given.
            url.append(url.length() == 0 || url.charAt(url.length() - 1) == '/' ? "" : "/").append(bag.getString("odata:path"));
        }
        if (!StringUtils.isEmpty(bag.getString("odata:query"))) {
            url.append('?').append(bag.getString("odata:query"));
        }
        return url.toString();
    }

    /** Sets the request's headers in the values: those given, Accept, the version headers and If-Match. */
    static void setHeaders(Request request, PropertyBag bag, double version, boolean atom, String method) throws AuthException {
        // The headers are collected in a fresh item, so repeated names collapse before they are
        // copied back.
        PropertyBag headers = request.createItem();
        for (int i = 0; i < bag.getCount("header:name"); i++) {
            if (!StringUtils.isEmpty(bag.getStringAt("header:name", i))) {
                header(headers, bag.getStringAt("header:name", i), bag.getStringAt("header:value", i));
            }
        }
        String metadata = StringUtils.defaultIfEmpty(bag.getString(Constants.METADATA_KEY), Constants.METADATA_VALUE);
        // The metadata suffix belongs to the JSON branch only; Atom always gets plain
        // "application/atom+xml".
        header(headers, "Accept", atom ? "application/atom+xml" : "application/json" + (version >= 4 ? ";odata.metadata=" + metadata : ""));
        if (version >= 4) {
            header(headers, "OData-Version", "4.0");
            header(headers, "OData-MaxVersion", "4.0");
        } else {
            // Versions from 3 up give "3.0" and lower ones "2.0", so 2.5 sends 2.0.
            header(headers, "DataServiceVersion", (version >= 3 ? "3.0" : "2.0"));
            header(headers, "MaxDataServiceVersion", version >= 3 ? "3.0" : "2.0");
        }
        if (!StringUtils.isEmpty(bag.getString("etag")) && !method.equals("GET") && !method.equals("POST")) {
            header(headers, "If-Match", bag.getString("etag"));
        }
        // The old lists are cleared first, because the merged list can be shorter and stale
        // entries would remain at the higher indexes.
        bag.remove("header:name");
        bag.remove("header:value");
        for (int i = 0; i < headers.getCount("header:name"); i++) {
            bag.setValueAt("header:name", headers.getStringAt("header:name", i), i);
            bag.setValueAt("header:value", headers.getStringAt("header:value", i), i);
        }
    }

    /**
     * Names are compared ignoring case; a repeated name keeps its first position and takes the
     * later value, and a new name is appended.
     */
    private static void header(PropertyBag headers, String name, String value) throws AuthException {
        for (int i = 0; i < headers.getCount("header:name"); i++) {
            if (name.equalsIgnoreCase(headers.getStringAt("header:name", i))) {
                headers.setValueAt("header:value", value, i);
                return;
            }
        }
        int n = headers.getCount("header:name");
        headers.setValueAt("header:name", name, n);
        headers.setValueAt("header:value", value, n);
    }

    static String first(Map<String, List<String>> headers, String name) {
        List<String> v = headers.get(name);
        // null both when the header is missing and when its list is empty.
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    /** The entity of the property lists and the link text. */
    static String body(PropertyBag bag, double version, boolean atom, Request request) throws AuthException {
        // Properties are keyed by name, so a repeated propertyname keeps only its last entry.
        Hashtable<String, ODataProperty> props = new Hashtable<String, ODataProperty>();
        for (int i = 0; i < bag.getCount("propertyname"); i++) {
            ODataProperty p = new ODataProperty();
            String name = bag.getStringAt("propertyname", i);
            String type = StringUtils.defaultIfEmpty(bag.getStringAt("propertytype", i), "Edm.String");
            // propertyisnull true sends null whatever propertyvalue holds.
            p.value = StringUtils.toBoolean(bag.getStringAt("propertyisnull", i), false) ? null : bag.getStringAt("propertyvalue", i);
            // Binds are handled before the dot check, since the dot in "@odata.bind" would
            // otherwise make "Customer@odata" a complex container.
            if (name.endsWith("@odata.bind")) {
                // An empty or "null" bind clears the relation.
                p.value = StringUtils.isEmpty(p.value) || p.value.equals("null") ? null : p.value;
                p.columnName = name;
                p.edmType = "Edm.String";
                props.put(name, p);
                continue;
            }
            int dot = name.indexOf('.');
            // A name with no dot, or a dot in first position, is a plain property with its own
            // type.
            if (dot <= 0) {
                p.columnName = name;
                p.edmType = type;
                props.put(name, p);
                continue;
            }
            // A member of a complex property: Address.City of type NS.Address.Edm.String.
            p.columnName = name.substring(dot + 1);
            p.edmType = type.contains("Edm.") ? type.substring(type.indexOf("Edm.")) : type;
            String container = name.substring(0, dot);
            ODataProperty complex = props.get(container);
            if (complex == null) {
                complex = new ODataProperty();
                complex.columnName = container;
                // The container's type comes from the first member that creates it; a type without
                // ".Edm." leaves it null.
                complex.edmType = type.indexOf(".Edm.") > 0 ? type.substring(0, type.indexOf(".Edm.")) : null;
                complex.children = new Hashtable<String, ODataProperty>();
                props.put(container, complex);
            }
            complex.children.put(p.columnName, p);
        }
        // A body format put on the request takes precedence, otherwise one for the version is
        // built.
        BodyFormat format = (BodyFormat) request.getAttribute("odatabodyformat");
        if (format == null) {
            format = version >= 4 ? new BodyFormatV4() : new BodyFormatV3();
        }
        // Formats from the values are applied only when the body format has none yet.
        if (StringUtils.isEmpty(format.getFormat())) {
            format.setFormats(bag.getString("dateformat"), bag.getString("datetimeformat"), "HH:mm:ss", bag.getString("datetimeoffsetformat"),
                    bag.getString("convertToTimezone"));
        }
        String link = StringUtils.defaultIfEmpty(bag.getString("link"), "");
        if (atom) {
            return ValueFormatter.formatBody("", link, "application/atom+xml", bag.getString("schemanamespace"), bag.getString("entityname"), props,
                    version, format, "", false);
        }
        // JSON uses a formatBody overload that also takes the excludetype flag.
        return ValueFormatter.formatBody("", link, "application/json", bag.getString("schemanamespace"), bag.getString("entityname"), props,
                version, format, StringUtils.toBoolean(bag.getString("excludetype"), false), "", false);
    }

    static String reason(int status) {
        // Codes outside this list, such as 422 or 503, give "Error".
        switch (status) {
        case 400: return "Bad Request";
        case 401: return "Unauthorized";
        case 403: return "Forbidden";
        case 404: return "Not Found";
        case 405: return "Method Not Allowed";
        case 409: return "Conflict";
        case 412: return "Precondition Failed";
        case 428: return "Precondition Required";
        case 500: return "Internal Server Error";
        default: return "Error";
        }
    }

    /** The entities of JSON and Atom responses, flattened to name and text. */
    static final class ODataResponse {
        private ODataResponse() {
        }

        static List<Map<String, String>> readJson(String content) {
            Object doc = JsonDocument.parseTree(content);
            List<Map<String, String>> rows = new java.util.ArrayList<Map<String, String>>();
            // The "d" wrapper (with "results" for collections) is tried first, and only without it
            // the "value" array; any other document is read as one entity.
            if (doc instanceof Map && ((Map) doc).get("d") != null) {
                doc = ((Map) doc).get("d");
                if (doc instanceof Map && ((Map) doc).get("results") instanceof List) {
                    doc = ((Map) doc).get("results");
                }
            } else if (doc instanceof Map && ((Map) doc).get("value") instanceof List) {
                doc = ((Map) doc).get("value");
            }
            if (doc instanceof List) {
                for (Object o : (List) doc) {
                    // Array items that are not objects are skipped.
                    if (o instanceof Map) {
                        rows.add(flatten((Map<String, Object>) o));
                    }
                }
            } else if (doc instanceof Map) {
                rows.add(flatten((Map<String, Object>) doc));
            }
            return rows;
        }

        private static Map<String, String> flatten(Map<String, Object> entity) {
            Map<String, String> row = new java.util.LinkedHashMap<String, String>();
            flatten("", entity, row);
            if (entity.get("__metadata") instanceof Map) {
                Map meta = (Map) entity.get("__metadata");
                // __metadata uri replaces the id, and its etag is stored as odata.etag, the same
                // key an "@odata.etag" annotation gets.
                row.put("id", (String) meta.get("uri"));
                if (meta.get("etag") != null) {
                    row.put("odata.etag", (String) meta.get("etag"));
                }
            } else if (entity.get("@odata.id") != null) {
                // The annotation has already been flattened as "odata.id"; it is also copied to id
                // here.
                row.put("id", String.valueOf(entity.get("@odata.id")));
            }
            return row;
        }

        private static void flatten(String prefix, Map<String, Object> map, Map<String, String> row) {
            for (Map.Entry<String, Object> e : map.entrySet()) {
                // A leading @ is dropped, so "@odata.count" becomes "odata.count".
                String name = prefix + (e.getKey().startsWith("@") ? e.getKey().substring(1) : e.getKey());
                Object v = e.getValue();
                // A navigation holding only {"__deferred": {...}} therefore adds no value at all.
                if (e.getKey().equals("__metadata") || e.getKey().equals("__deferred")) {
                    continue;
                }
                if (v instanceof Map) {
                    // {"Address": {"City": "X"}} becomes Address_City = X, to any depth.
                    flatten(name + "_", (Map<String, Object>) v, row);
                } else if (v instanceof List) {
                    // Arrays are kept as JSON text via json.
                    row.put(name, json(v));
                } else {
                    row.put(name, v == null ? null : String.valueOf(v));
                }
            }
        }

        private static String json(Object v) {
            if (v instanceof Map) {
                StringBuilder sb = new StringBuilder("{");
                for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                    sb.append(sb.length() > 1 ? "," : "").append('"').append(JsonEscape.escape(e.getKey())).append("\":").append(json(e.getValue()));
                }
                return sb.append('}').toString();
            }
            if (v instanceof List) {
                StringBuilder sb = new StringBuilder("[");
                for (Object o : (List) v) {
                    sb.append(sb.length() > 1 ? "," : "").append(json(o));
                }
                return sb.append(']').toString();
            }
            // Strings are escaped and quoted, and numbers and booleans use String.valueOf.
            return v == null ? "null" : v instanceof String ? "\"" + JsonEscape.escape((String) v) + "\"" : String.valueOf(v);
        }

        static List<Map<String, String>> readAtom(String content) {
            List<Map<String, String>> rows = new java.util.ArrayList<Map<String, String>>();
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setNamespaceAware(true);
                // Documents with a DOCTYPE are refused by the parser.
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(content))).getDocumentElement();
                // A root entry is one entity; otherwise entries are found at any depth, so entries
                // nested in other entries are listed too.
                NodeList entries = root.getLocalName().equals("entry") ? null : root.getElementsByTagNameNS("*", "entry");
                // With no list, the loop runs once, on the root entry.
                for (int i = 0; entries == null ? i < 1 : i < entries.getLength(); i++) {
                    Element entry = entries == null ? root : (Element) entries.item(i);
                    Map<String, String> row = new java.util.LinkedHashMap<String, String>();
                    // The first id element below the entry is taken, at any depth.
                    NodeList ids = entry.getElementsByTagNameNS("*", "id");
                    if (ids.getLength() > 0) {
                        row.put("id", ids.item(0).getTextContent().trim());
                    }
                    if (entry.hasAttributeNS("*", "etag")) {
                        row.put("odata.etag", entry.getAttributeNS("*", "etag"));
                    }
                    NodeList props = entry.getElementsByTagNameNS("*", "properties");
                    // Only the children of the first properties element are read.
                    for (Node c = props.getLength() > 0 ? props.item(0).getFirstChild() : null; c != null; c = c.getNextSibling()) {
                        if (c instanceof Element) {
                            atomValue("", (Element) c, row);
                        }
                    }
                    rows.add(row);
                }
            } catch (Exception e) {
                // Any parse or parser setup failure is wrapped and rethrown.
                throw ErrorFactory.wrap(e);
            }
            return rows;
        }

        private static void atomValue(String prefix, Element e, Map<String, String> row) {
            boolean complex = false;
            // An element with element children is complex: <Address><City>X</City></Address> gives
            // Address_City = X.
            for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c instanceof Element) {
                    complex = true;
                    atomValue(prefix + e.getLocalName() + "_", (Element) c, row);
                }
            }
            if (!complex) {
                // An m:null="true" in either metadata namespace gives a null value instead of the
                // empty text.
                boolean isNull = "true".equals(e.getAttributeNS("http://schemas.microsoft.com/ado/2007/08/dataservices/metadata", "null"))
                        || "true".equals(e.getAttributeNS("http://docs.oasis-open.org/odata/ns/metadata", "null"));
                row.put(prefix + e.getLocalName(), isNull ? null : e.getTextContent());
            }
        }
    }
}
