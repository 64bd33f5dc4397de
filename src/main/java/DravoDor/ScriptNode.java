package DravoDor;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A statement of a parsed script: its element name, its attributes (options, ScriptAttribute), its
 * child statements, and the command that runs it (also its visitable).
 */
public class ScriptNode {
    public Object command;
    public Visitable visitable;
    public final List<Object> options = new ArrayList<Object>();
    /** The file and line of the statement. */
    public String location;
    private final String name;
    private final ScriptNode parent;
    private final Vector<ScriptNode> children = new Vector<ScriptNode>();

    public ScriptNode(String name, ScriptNode parent) {
        this.name = name;
        this.parent = parent;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    /** The element name as written, such as "rsb:call". */
    public String getName() {
        return this.name;
    }

    /** The statement kind: the name without an "rsb:", "api:" or "arc:" prefix, in lower case. */
    public String getType() {
        return this.name.replaceFirst("^(?i)(rsb|api|arc):", "").toLowerCase();
    }

    public ScriptNode getParent() {
        return this.parent;
    }

    public Vector getChildren() {
        return this.children;
    }

    public ScriptNode getChild(int index) {
        return this.children.get(index);
    }

    public int getChildCount() {
        return this.children.size();
    }

    /** The value of the named attribute, ignoring case, or null. */
    public String getAttribute(String attributeName) {
        for (Object o : this.options) {
            ScriptAttribute a = (ScriptAttribute) o;
            if (a.getName().equalsIgnoreCase(attributeName)) {
                return a.getValue();
            }
        }
        return null;
    }
}
