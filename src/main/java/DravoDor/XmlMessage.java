package DravoDor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML message part whose fields are set one by one or read from a document. A subclass reads
 * its fields in readFields by moving through the document: a path starting with "/" starts at
 * the document, any other at the current element; ".." steps up to the parent.
 */
public abstract class XmlMessage {
    private final String name;
    private Node current;
    private boolean dirty = false;

    protected XmlMessage(Object context, String name) {
        this.name = name;
    }

    /** Whether a field was set since the message was last read or built. */
    public boolean isDirty() {
        return dirty;
    }

    protected void markClean() {
        dirty = false;
    }

    /** Parses the document and reads the fields from it. */
    public void parse(String xml) throws Asn1Exception {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());
            current = builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            throw new Asn1Exception(ex);
        }
        readFields();
        markClean();
    }

    protected abstract void readFields() throws Asn1Exception;

    /** Moves to path and reads its text into field; the current element is then path's. */
    protected void readValue(TextField field, String path, boolean required) throws Asn1Exception {
        if (moveTo(path, required)) {
            field.setContent(currentText());
        }
    }

    /** As readValue, then moves on by back, for example back to where it started. */
    protected void readValue(TextField field, String path, String back, boolean required) throws Asn1Exception {
        if (moveTo(path, required)) {
            field.setContent(currentText());
            moveTo(back, true);
        }
    }

    /**
     * Moves to the element at path and returns true. When it is not there the current element
     * stays: false is returned, or for a required path the error is thrown.
     */
    protected boolean moveTo(String path, boolean required) throws Asn1Exception {
        Node node = path.startsWith("/") ? current.getOwnerDocument() : current;
        if (node == null) {
            node = current;
        }
        String[] steps = path.split("/");
        for (int i = 0; i < steps.length && node != null; i++) {
            if (steps[i].length() == 0) {
                continue;
            }
            if (steps[i].equals("..")) {
                node = node.getParentNode();
                continue;
            }
            Node child = node.getFirstChild();
            while (child != null && !(child.getNodeType() == Node.ELEMENT_NODE && steps[i].equals(child.getLocalName()))) {
                child = child.getNextSibling();
            }
            node = child;
        }
        if (node == null) {
            if (required) {
                throw new Asn1Exception(-1, "Required element " + path + " is missing from the " + name + " message.");
            }
            return false;
        }
        current = node;
        return true;
    }

    /** The trimmed text of the current element. */
    protected String currentText() {
        return current.getTextContent().trim();
    }

    protected void setField(TextField field, String value) {
        field.setContent(value);
        dirty = true;
    }

    /** A flag is written as "Yes" or "No", the values of an affirmation indicator. */
    protected void setField(TextField field, boolean value) {
        setField(field, value ? "Yes" : "No");
    }
}
