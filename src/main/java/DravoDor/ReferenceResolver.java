/*
 * Turns a navigation value into rows, choosing the branch by the value's first character or its
 * "#temp" marker. JSON objects and XML child elements become ResultRows with text values, and
 * cached #TEMP rows are wrapped as QueryRunners. Each branch only adds rows, so a value no branch
 * takes yields an empty array.
 */
package DravoDor;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The related rows a navigation value gives for a deep insert: a JSON object or array of objects,
 * an XML document whose child elements are the rows (their child elements or attributes the
 * values), or a #TEMP table (the rows of its last query, rsbcache://local/mem/name).
 */
public final class ReferenceResolver {
    private ReferenceResolver() {
    }

    public static PropertyBag[] resolve(RequestContext conn, String value, String propertyName, String columnName, boolean allowJson,
            boolean allowXml) throws Exception {
        // Trimming keeps leading whitespace from hiding the "{", "[" or "<" that selects the
        // branch.
        String v = value.trim();
        List<PropertyBag> rows = new ArrayList<PropertyBag>();
        if (allowJson && (v.startsWith("{") || v.startsWith("["))) {
            Object doc = JsonDocument.parseTree(v);
            // A lone object is wrapped as a one-item list so both shapes share the loop below.
            List<Object> items = doc instanceof List ? (List<Object>) doc : java.util.Collections.singletonList(doc);
            for (Object item : items) {
                // Items that are not objects, such as numbers or nested arrays inside an array,
                // are skipped.
                if (item instanceof Map) {
                    rows.add(row((Map<String, Object>) item));
                }
            }
        } else if (allowXml && v.startsWith("<")) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // With DOCTYPE declarations disallowed, parse throws on a document that has one.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = f.newDocumentBuilder().parse(new InputSource(new StringReader(v))).getDocumentElement();
            NodeList children = root.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                if (children.item(i) instanceof Element) {
                    Element e = (Element) children.item(i);
                    ResultRow r = new ResultRow();
                    for (int a = 0; a < e.getAttributes().getLength(); a++) {
                        // Attributes are set before child elements, so where a child and an
                        // attribute share a name, the child's value is set last.
                        r.setValue(e.getAttributes().item(a).getNodeName(), e.getAttributes().item(a).getNodeValue());
                    }
                    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                        if (c instanceof Element) {
                            // getTextContent joins all nested text, so a child with its own
                            // elements is flattened into one string.
                            r.setValue(c.getNodeName(), c.getTextContent());
                        }
                    }
                    rows.add(r);
                }
            }
        } else if (v.toLowerCase().indexOf("#temp") > 0 && conn instanceof DriverConnection) {
            java.util.Vector cached = ((DriverConnection) conn).getFeedCache().get("rsbcache://local/mem/" + v);
            // A table missing from the cache gives no rows.
            for (int i = 0; cached != null && i < cached.size(); i++) {
                rows.add(new QueryRunner((Session2) cached.get(i)));
            }
        }
        return rows.toArray(new PropertyBag[0]);
    }

    private static PropertyBag row(Map<String, Object> item) {
        ResultRow r = new ResultRow();
        for (Map.Entry<String, Object> e : item.entrySet()) {
            // Each value is stored as text: 5 becomes "5", and a nested object becomes its
            // toString form. Null stays null.
            r.setValue(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
        }
        return r;
    }
}
