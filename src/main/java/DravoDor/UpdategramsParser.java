package DravoDor;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads updategrams: each sync element (namespace urn:schemas-microsoft-com:xml-updategram) is a
 * block; in it, a before image with no after image is a DELETE, an after image with no before image
 * an INSERT, and a before and after image with the same updg:id (else in the same place) an UPDATE.
 * An image is an element named as its table, its attributes the column values; an updg:type
 * attribute "column:type ..." gives the type names of columns.
 */
public class UpdategramsParser {
    static final String NAMESPACE = "urn:schemas-microsoft-com:xml-updategram";

    private final String text;

    public UpdategramsParser(String text) {
        this.text = text;
    }

    public SyncBlock[] parse() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(this.text)));
        List<SyncBlock> blocks = new ArrayList<SyncBlock>();
        org.w3c.dom.NodeList syncs = doc.getElementsByTagNameNS(NAMESPACE, "sync");
        for (int s = 0; s < syncs.getLength(); s++) {
            List<Element> before = new ArrayList<Element>();
            List<Element> after = new ArrayList<Element>();
            for (Node n = syncs.item(s).getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && NAMESPACE.equals(n.getNamespaceURI())) {
                    List<Element> images = "before".equals(n.getLocalName()) ? before : "after".equals(n.getLocalName()) ? after : null;
                    for (Node r = n.getFirstChild(); images != null && r != null; r = r.getNextSibling()) {
                        if (r instanceof Element) {
                            images.add((Element) r);
                        }
                    }
                }
            }
            List<SyncCommand> statements = new ArrayList<SyncCommand>();
            List<Element> unmatched = new ArrayList<Element>(after);
            for (int i = 0; i < before.size(); i++) {
                Element b = before.get(i);
                Element a = match(b, after, i, unmatched);
                unmatched.remove(a);
                statements.add(new SyncCommand(b.getLocalName(), values(b), a == null ? null : values(a), types(b, a)));
            }
            for (Element a : unmatched) {
                statements.add(new SyncCommand(a.getLocalName(), null, values(a), types(a, null)));
            }
            blocks.add(new SyncBlock(statements));
        }
        return blocks.toArray(new SyncBlock[0]);
    }

    /** The after image of the before image: the one with its updg:id, else the one in its place. */
    private static Element match(Element before, List<Element> after, int index, List<Element> unmatched) {
        String id = before.getAttributeNS(NAMESPACE, "id");
        for (Element a : after) {
            if (!id.isEmpty() && id.equals(a.getAttributeNS(NAMESPACE, "id"))) {
                return a;
            }
        }
        if (id.isEmpty() && index < after.size() && unmatched.contains(after.get(index))
                && after.get(index).getAttributeNS(NAMESPACE, "id").isEmpty()
                && after.get(index).getLocalName().equals(before.getLocalName())) {
            return after.get(index);
        }
        return null;
    }

    private static Map<String, String> values(Element image) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        NamedNodeMap attributes = image.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node a = attributes.item(i);
            if (a.getNamespaceURI() == null) {
                values.put(a.getLocalName() == null ? a.getNodeName() : a.getLocalName(), a.getNodeValue());
            }
        }
        return values;
    }

    private static Map<String, String> types(Element first, Element second) {
        Map<String, String> types = new LinkedHashMap<String, String>();
        for (Element e : new Element[] {first, second}) {
            if (e != null) {
                for (String pair : e.getAttributeNS(NAMESPACE, "type").trim().split("\\s+")) {
                    int colon = pair.indexOf(':');
                    if (colon > 0) {
                        types.put(pair.substring(0, colon), pair.substring(colon + 1));
                    }
                }
            }
        }
        return types;
    }
}
