package DravoDor;

/**
 * Builds a tree depth-first: current is the most recently opened node, add opens a child under it,
 * and next closes it by moving back to the parent.
 */
class PathTree {

    private String name = "";
    private TreeNode current = null;
    private boolean empty = true;
    private boolean withValues = true;

    public PathTree() {
    }

    public PathTree(String name, boolean withValues) {
        this.name = name;
        this.withValues = withValues;
    }

    public String getName() {
        return this.name;
    }

    public boolean isEmpty() {
        return this.empty;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (current != null)
            current.appendTo("", sb, this.withValues);
        return sb.toString();
    }

    public void clear() throws AdoException {
        // Releases current and each ancestor up to the root; the next add starts a new root.
        TreeNode cur = current;
        while (cur != null) {
            cur.release();
            cur = cur.getParent();
        }
        current = null;
        empty = true;
    }

    public void release() throws AdoException {
        // Only the current node is released, not its ancestors.
        if (this.current != null) this.current.release();
        this.current = null;
    }

    public void add(String path) throws AdoException {

        String name = stripPrefix(path);

        // The first add creates the root and clears empty; every later add nests under current.
        if (current == null) {
            current = new TreeNode(name);
            empty = false;
        } else {
            TreeNode newnode = new TreeNode(name);
            newnode.setParent(current);
            current.addChild(newnode);
            current = newnode;
        }
    }

    /**
     * At the root current stays put, so the root is kept; empty only signals that every opened
     * node has been closed.
     */
    public void next() throws AdoException {
        if (current.getParent() != null)
            current = current.getParent();
        else
            empty = true;
    }

    public void setAttribute(String path, String value) throws AdoException {

        String name = stripPrefix(path);
        if (this.current != null)
            this.current.setAttribute(name, value);
    }
    /**
     * Unlike setAttribute, the name here keeps any prefix.
     */
    public void removeAttribute(String name) throws AdoException {
         if (this.current != null)
            this.current.removeAttribute(name);
    }

    // drops a namespace prefix such as "ns:"
    private String stripPrefix(String path) {
        int i;

        // Only text up to the first colon is dropped: "ns:item" gives "item", "a:b:c" gives "b:c".
        i = path.indexOf(':');
        if (i == -1)
            return path;
        else
            return path.substring(i + 1);
    }

    /**
     * A node of the tree: its name, its parent and children in order, and its attributes. Not the
     * package's TreeNode, which holds a node's settings and items.
     */
    static class TreeNode {
        private final String name;
        private TreeNode parent;
        private final java.util.List<TreeNode> children = new java.util.ArrayList<TreeNode>();
        private final java.util.LinkedHashMap<String, String> attributes = new java.util.LinkedHashMap<String, String>();

        TreeNode(String name) {
            this.name = name;
        }

        void setParent(TreeNode parent) {
            this.parent = parent;
        }

        TreeNode getParent() {
            return this.parent;
        }

        void addChild(TreeNode child) {
            this.children.add(child);
        }

        /** Drops the node's children and attributes. */
        void release() {
            this.children.clear();
            this.attributes.clear();
        }

        void setAttribute(String name, String value) {
            this.attributes.put(name, value);
        }

        void removeAttribute(String name) {
            this.attributes.remove(name);
        }

        /**
         * One line per node, each child two spaces further in; with values set, a node's line
         * lists its attributes as name="value", else their names alone.
         */
        void appendTo(String indent, StringBuilder sb, boolean values) {
            sb.append(indent).append(this.name);
            for (java.util.Map.Entry<String, String> a : this.attributes.entrySet()) {
                sb.append(' ').append(a.getKey());
                if (values) {
                    sb.append("=\"").append(a.getValue()).append('"');
                }
            }
            sb.append('\n');
            for (TreeNode child : this.children) {
                child.appendTo(indent + "  ", sb, values);
            }
        }
    }
}
