/*
 * Builds one JSON document from path/value/type triples. put splits a path into member names
 * (strings) and indices (integers), then walks the root map, creating maps, lists and Literal
 * leaves as needed. toString walks the finished tree and renders it, indenting it or not. Both
 * constructors fill the tree at once; the first takes three parallel vectors matched by index.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Writes values at paths as one JSON document. A path may start with "/json"; its steps name object
 * members, with "name[n]" the zero-based element n of an array member and a step "[n]" the
 * one-based element n of the array above. Values are written by their NodeType; a later value at a
 * path replaces an earlier one. Indented, members go on lines of their own.
 */
public class JsonWriter {
    /**
     * The top is always an object, so every path must begin with a member name.
     */
    private final Map<String, Object> root = new LinkedHashMap<String, Object>();
    private final boolean indent;

    /**
     * Entries are applied in order, so a later entry at the same path wins.
     */
    public JsonWriter(Vector<String> paths, Vector<String> values, Vector<Integer> types, boolean indent) {
        this.indent = indent;
        for (int i = 0; i < paths.size(); i++) {
            put(paths.get(i), values.get(i), types.get(i));
        }
    }

    public JsonWriter(String path, String value, int type, boolean indent) {
        this.indent = indent;
        put(path, value, type);
    }

    /** A value as it goes into the text. */
    private static String literal(String value, int type) {
        // A null type or a null value both render as null.
        if (type == NodeType.NULL || value == null) {
            return "null";
        }
        if (type == NodeType.STRING) {
            return "\"" + JsonEscape.escape(value) + "\"";
        }
        // Booleans are lowercased ("TRUE" gives true); numbers and other types go in as given.
        return type == NodeType.BOOLEAN ? value.toLowerCase() : value;
    }

    private void put(String path, String value, int type) {
        // The prefix is stripped only when "/json" is followed by "/" or ends the path: "/json/a"
        // becomes "/a", while "/jsonx/a" is kept whole.
        String p = (path + "/").startsWith("/json/") ? path.substring(5) : path;
        List<Object> steps = new ArrayList<Object>();
        for (String step : p.split("/")) {
            if (step.isEmpty()) {
                continue;
            }
            int bracket = step.indexOf('[');
            if (bracket == 0 && step.endsWith("]")) {
                // A bare "[3]" is one-based and becomes index 2; unparsable text counts as 1, that
                // is index 0.
                steps.add(StringUtils.toInt(step.substring(1, step.length() - 1), 1) - 1);
            } else if (bracket > 0 && step.endsWith("]")) {
                steps.add(step.substring(0, bracket));
                // "items[2]" becomes member "items" then zero-based index 2; unparsable text gives
                // 0.
                steps.add(StringUtils.toInt(step.substring(bracket + 1, step.length() - 1), 0));
            } else {
                steps.add(step);
            }
        }
        if (steps.isEmpty() || !(steps.get(0) instanceof String)) {
            throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "Invalid JSON path: {0}", path);
        }
        Object node = this.root;
        for (int i = 0; i < steps.size(); i++) {
            Object step = steps.get(i);
            boolean last = i == steps.size() - 1;
            // The next step decides the container: an index makes a list, a name makes a map, and
            // the last step makes the leaf.
            Object child = last ? new Literal(literal(value, type))
                    : steps.get(i + 1) instanceof Integer ? new ArrayList<Object>() : new LinkedHashMap<String, Object>();
            if (step instanceof String) {
                // Also reached when a path uses an existing list as an object.
                if (!(node instanceof Map)) {
                    throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "Invalid JSON path: {0}", path);
                }
                Map<String, Object> map = (Map<String, Object>) node;
                // Existing containers are kept so sibling paths merge: "a/b"=1 then "a/c"=2 give
                // {"a":{"b":1,"c":2}}. A leaf is replaced when a path goes deeper.
                if (last || !map.containsKey(step) || map.get(step) instanceof Literal) {
                    map.put((String) step, child);
                }
                node = map.get(step);
            } else {
                if (!(node instanceof List)) {
                    throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "Invalid JSON path: {0}", path);
                }
                List<Object> list = (List<Object>) node;
                int index = (Integer) step;
                // Gaps are filled with null: index 2 on an empty list gives [null,null,value].
                while (list.size() <= index) {
                    list.add(new Literal("null"));
                }
                // Same rule as for members: keep containers, replace leaves, and always overwrite
                // at the last step.
                if (last || list.get(index) instanceof Literal) {
                    list.set(index, child);
                }
                node = list.get(index);
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(this.root, sb, 0);
        return sb.toString();
    }

    private void write(Object node, StringBuilder sb, int depth) {
        if (node instanceof Literal) {
            sb.append(((Literal) node).text);
            return;
        }
        boolean object = node instanceof Map;
        java.util.Collection<?> items = object ? ((Map<String, Object>) node).entrySet() : (List<Object>) node;
        sb.append(object ? '{' : '[');
        // Empty before the first element, so no leading comma is written.
        String sep = "";
        for (Object item : items) {
            sb.append(sep);
            newLine(sb, depth + 1);
            if (object) {
                Map.Entry<String, Object> e = (Map.Entry<String, Object>) item;
                sb.append('"').append(JsonEscape.escape(e.getKey())).append("\":");
                item = e.getValue();
            }
            write(item, sb, depth + 1);
            sep = ",";
        }
        // Empty containers close on the same line, as {} or [].
        if (!items.isEmpty()) {
            newLine(sb, depth);
        }
        sb.append(object ? '}' : ']');
    }

    /**
     * Two spaces per depth; without indent the output is compact with no line breaks.
     */
    private void newLine(StringBuilder sb, int depth) {
        if (this.indent) {
            sb.append('\n');
            for (int i = 0; i < depth; i++) {
                sb.append("  ");
            }
        }
    }

    /** A value in its JSON text. */
    private static final class Literal {
        /**
         * Already rendered: quoted and escaped, or raw.
         */
        final String text;

        Literal(String text) {
            this.text = text;
        }
    }
}
