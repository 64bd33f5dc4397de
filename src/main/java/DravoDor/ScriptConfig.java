package DravoDor;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import javax.xml.parsers.SAXParserFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A parsed script: its header (the info statement) and its body. A script is XML: a root element
 * holding an info element, statements that run for every method, and get, post, merge and delete
 * elements whose statements run for that method. The statements are set, call, push, break and
 * default.
 */
public class ScriptConfig {
    public final ScriptHeader header;
    public final ScriptNode body;

    private ScriptConfig(ScriptNode body, ScriptNode info) {
        this.body = body;
        this.header = new ScriptHeader(info);
    }

    /** Parses the script text; location names the file in errors. */
    public static ScriptConfig parse(String text, String location) {
        ScriptNode root = read(text, location);
        ScriptNode info = null;
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChild(i).getType().equals("info")) {
                info = root.getChild(i);
            }
        }
        ScriptConfig config = new ScriptConfig(root, info);
        config.bind(root, info);
        return config;
    }

    /** The XML text as a tree of nodes, each with its attributes and location. */
    static ScriptNode read(String text, final String location) {
        final ScriptNode[] root = new ScriptNode[1];
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(text)), new DefaultHandler() {
                private final Deque<ScriptNode> open = new ArrayDeque<ScriptNode>();
                private Locator locator;

                @Override
                public void setDocumentLocator(Locator locator) {
                    this.locator = locator;
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    ScriptNode node = new ScriptNode(qName, this.open.peek());
                    node.location = location + ":" + this.locator.getLineNumber();
                    for (int i = 0; i < attributes.getLength(); i++) {
                        node.options.add(new ScriptAttribute(attributes.getQName(i), attributes.getValue(i)));
                    }
                    if (root[0] == null) {
                        root[0] = node;
                    }
                    this.open.push(node);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    this.open.pop();
                }
            });
        } catch (SAXParseException e) {
            throw new ScriptError("rsb:script", "The script is not well-formed: " + e.getMessage() + " (" + location + ":"
                    + e.getLineNumber() + ")", null);
        } catch (Exception e) {
            throw ErrorFactory.wrap(e, ErrorCategory.RSB);
        }
        return root[0];
    }

    /** Gives each statement outside the info statement the command that runs it. */
    private void bind(ScriptNode node, ScriptNode info) {
        if (node == info) {
            return;
        }
        String type = node.getType();
        Visitable command;
        if (node == this.body || type.equals("get") || type.equals("post") || type.equals("merge") || type.equals("delete")) {
            command = new ScriptBlock(node);
        } else if (type.equals("set")) {
            command = new SetCommand(node);
        } else if (type.equals("call")) {
            command = new CallCommand(node);
        } else if (type.equals("push")) {
            command = new PushCommand(node);
        } else if (type.equals("break")) {
            command = new BreakCommand(node);
        } else if (VisitableNode.DEFAULT.resolve(node) != null) {
            command = new VisitableNode(node);
        } else {
            throw new ScriptError("rsb:script", "Unknown statement <" + node.getName() + ">.", node);
        }
        node.command = command;
        node.visitable = command;
        for (int i = 0; i < node.getChildCount(); i++) {
            bind(node.getChild(i), info);
        }
    }
}
