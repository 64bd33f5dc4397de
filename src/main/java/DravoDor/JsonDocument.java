/*
 * Parses JSON text into plain Java values and lets callers move a current node around the tree by
 * path, then read that node. Call order matters: setInput and optionally setXPath, then parse,
 * which builds the tree with the private recursive-descent Parser and sets current; after that,
 * setPath, tryXPath or select move current, and the getters read it. Objects become
 * LinkedHashMaps, arrays ArrayLists, numbers JsonNumbers that keep their text, and JSON null a
 * Java null. Lookups go through find, which returns the MISSING sentinel for an absent path so
 * that it stays distinct from a present null.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A parsed JSON document with a current node chosen by path. A path starts at the root "/json" and
 * names object members ("/json/a/b") and array elements, one-based, as steps of their own
 * ("/json/songs/[2]/title"); "name[n]" is the zero-based element n of the member name. Node types:
 * 0 object, 1 array, 2 string, 3 number, 4 boolean, 5 null.
 */
public class JsonDocument {
    private String input;
    private Object root;
    /**
     * The node the getters read; it is null either for a JSON null or when parse found no node at
     * xpath.
     */
    private Object current;
    private String xpath;

    /** The document is always kept whole; the flag is accepted for the callers that set it. */
    public void setBuildDom(boolean buildDom) {
    }

    /** The path made current after parse. */
    public void setXPath(String xpath) {
        // Only parse reads this, so it must be set before that call.
        this.xpath = xpath;
    }

    /**
     * Takes a "Name=value" setting. StringProcessingOptions is the only one: strings are always
     * given unescaped, whatever its value. Other names are refused.
     */
    public void config(String setting) {
        int eq = setting.indexOf('=');
        // A setting without = is taken as a bare name, and whatever follows = is never examined.
        String name = eq < 0 ? setting.trim() : setting.substring(0, eq).trim();
        if (!name.equalsIgnoreCase("StringProcessingOptions")) {
            throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "Unknown JSON setting: {0}", name);
        }
    }

    public void setInput(String input) {
        this.input = input;
    }

    /** The text's tree: objects as ordered maps, arrays as lists, null as null. */
    static Object parseTree(String text) {
        JsonDocument doc = new JsonDocument();
        doc.setInput(text);
        doc.parse();
        return doc.root;
    }

    /** Parses the input; the root becomes the current node. */
    public void parse() {
        // A null or empty input reaches value() with nothing to read and fails as invalid JSON at
        // position 0.
        Parser p = new Parser(this.input == null ? "" : this.input);
        p.space();
        this.root = p.value();
        p.space();
        // Text left after the top value is rejected; for example, {} x fails at position 3.
        if (p.pos < p.text.length()) {
            throw p.error();
        }
        this.current = this.root;
        if (this.xpath != null) {
            Object node = find(this.xpath);
            // Unlike setPath, a path that names nothing here just leaves current null instead of
            // failing.
            this.current = node == MISSING ? null : node;
        }
    }

    /** Makes the node at the path the current one; a path that names no node is an error. */
    public void setPath(String path) {
        Object node = find(path);
        if (node == MISSING) {
            throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "The JSON path {0} does not exist.", path);
        }
        this.current = node;
    }

    public boolean pathExists(String path) {
        return find(path) != MISSING;
    }

    public boolean hasPath(String path) {
        return pathExists(path);
    }

    /** Makes the node at the path the current one when there is one. */
    public boolean tryXPath(String path) {
        Object node = find(path);
        if (node == MISSING) {
            // Current keeps its node on failure.
            return false;
        }
        this.current = node;
        return true;
    }

    public void select(String path) {
        setPath(path);
    }

    /** The current node's text as getValue gives it; null as "". */
    public String getText() {
        String value = getValue();
        return value == null ? "" : value;
    }

    public int getNodeType() {
        return typeOf(this.current);
    }

    /** The number of members of an object or elements of an array; 0 for a value. */
    public int getChildCount() {
        if (this.current instanceof Map) {
            return ((Map) this.current).size();
        }
        return this.current instanceof List ? ((List) this.current).size() : 0;
    }

    /** The name of the object's member at the index (from 0). */
    public String getChildName(int index) {
        // Members come in document order, since the parser keeps them in a LinkedHashMap; this
        // only works when current is an object.
        return new ArrayList<String>(((Map<String, Object>) this.current).keySet()).get(index);
    }

    /** The current node as JSON text. */
    public String getSubtree() {
        StringBuffer sb = new StringBuffer();
        write(this.current, sb);
        return sb.toString();
    }

    /** The text of a value: a string unescaped, a number as written, true or false; null for null. */
    public String getValue() {
        if (this.current == null) {
            return null;
        }
        // Containers come back as compact JSON text from getSubtree, and a number gives its source
        // text, so 1.50 stays 1.50.
        return this.current instanceof Map || this.current instanceof List ? getSubtree() : this.current.toString();
    }

    /**
     * Distinct from null, which is how a JSON null is stored.
     */
    private static final Object MISSING = new Object();

    private Object find(String path) {
        // Paths must be /json or start with /json/, so /jsonx is refused; a document that is just
        // null has no paths at all, not even /json.
        if (this.root == null || path == null || !(path.equals("/json") || path.startsWith("/json/"))) {
            return MISSING;
        }
        Object node = this.root;
        // Dropping the /json prefix leaves a leading empty step, skipped below, so /json alone
        // yields the root.
        for (String step : path.substring(5).split("/")) {
            if (step.isEmpty()) {
                continue;
            }
            if (step.startsWith("[") && step.endsWith("]")) {
                // Bracket steps are one-based: [2] gives index 1, the second element, while [0]
                // gives -1, which element turns into MISSING.
                node = element(node, StringUtils.toInt(step.substring(1, step.length() - 1), 0) - 1);
                continue;
            }
            int bracket = step.indexOf('[');
            // For songs[1] the name is songs and the index 1 is zero-based, meaning the second
            // element; a step with [ but no closing ] is taken whole as a name.
            String name = bracket > 0 && step.endsWith("]") ? step.substring(0, bracket) : step;
            // A member whose value is null is found, but any further step from it fails because
            // null is no Map.
            node = node instanceof Map && ((Map) node).containsKey(name) ? ((Map) node).get(name) : MISSING;
            // Reference comparison: substring made a new string only in the name[n] case, so this
            // tests which form the step used.
            if (name != step) {
                node = element(node, StringUtils.toInt(step.substring(bracket + 1, step.length() - 1), -1));
            }
            if (node == MISSING) {
                return MISSING;
            }
        }
        return node;
    }

    /**
     * Any non-list, including MISSING, or an index outside 0..size-1 gives MISSING.
     */
    private static Object element(Object node, int index) {
        return node instanceof List && index >= 0 && index < ((List) node).size() ? ((List) node).get(index) : MISSING;
    }

    static int typeOf(Object node) {
        if (node instanceof Map) {
            return 0;
        }
        if (node instanceof List) {
            return 1;
        }
        if (node instanceof String) {
            return NodeType.STRING;
        }
        if (node instanceof Number) {
            return NodeType.NUMBER;
        }
        // Null and any other type fall to NodeType.NULL.
        return node instanceof Boolean ? NodeType.BOOLEAN : NodeType.NULL;
    }

    /**
     * Writes compact JSON with no whitespace, escaping names and strings through JsonEscape, so
     * the output can differ from the input in spacing and escape forms.
     */
    private static void write(Object node, StringBuffer sb) {
        if (node instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                sb.append(sep).append('"');
                JsonEscape.escape(e.getKey(), sb);
                sb.append("\":");
                write(e.getValue(), sb);
                sep = ",";
            }
            sb.append('}');
        } else if (node instanceof List) {
            sb.append('[');
            String sep = "";
            for (Object o : (List) node) {
                sb.append(sep);
                write(o, sb);
                sep = ",";
            }
            sb.append(']');
        } else if (node instanceof String) {
            sb.append('"');
            JsonEscape.escape((String) node, sb);
            sb.append('"');
        } else {
            sb.append(node == null ? "null" : node.toString());
        }
    }

    /** A number as it was written. */
    private static final class JsonNumber extends Number {
        /**
         * The number exactly as scanned; each conversion below parses it again.
         */
        private final String text;

        JsonNumber(String text) {
            this.text = text;
        }

        @Override
        public int intValue() {
            // Integer conversions go through double, so for 9007199254740993, longValue gives
            // 9007199254740992.
            return (int) doubleValue();
        }

        @Override
        public long longValue() {
            return (long) doubleValue();
        }

        @Override
        public float floatValue() {
            return (float) doubleValue();
        }

        @Override
        public double doubleValue() {
            return Double.parseDouble(this.text);
        }

        @Override
        public String toString() {
            return this.text;
        }
    }

    private static final class Parser {
        /**
         * The whole input; pos is the shared cursor, and each method leaves it just past what it
         * consumed.
         */
        final String text;
        int pos;

        Parser(String text) {
            this.text = text;
        }

        AuthException error() {
            return ErrorFactory.create(ErrorCategory.DATA_SOURCE, "Invalid JSON at position {0}.", this.pos);
        }

        void space() {
            while (this.pos < this.text.length() && Character.isWhitespace(this.text.charAt(this.pos))) {
                this.pos++;
            }
        }

        Object value() {
            if (this.pos >= this.text.length()) {
                throw error();
            }
            char c = this.text.charAt(this.pos);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                this.pos++;
                space();
                if (peek('}')) {
                    return map;
                }
                do {
                    space();
                    if (!peek('"')) {
                        throw error();
                    }
                    // peek consumed the quote, but string() skips an opening quote itself, so step
                    // back one.
                    this.pos--;
                    String name = string();
                    space();
                    if (!peek(':')) {
                        throw error();
                    }
                    space();
                    // A repeated name overwrites the earlier value but keeps the earlier place in
                    // the order.
                    map.put(name, value());
                    space();
                } while (peek(','));
                // A trailing comma fails: in an object, a quote is wanted after the comma, and in
                // [1,] the element after the comma is not a value.
                if (!peek('}')) {
                    throw error();
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<Object>();
                this.pos++;
                space();
                if (peek(']')) {
                    return list;
                }
                do {
                    space();
                    list.add(value());
                    space();
                } while (peek(','));
                if (!peek(']')) {
                    throw error();
                }
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                // Literals match by prefix, so nullx yields null and the leftover x is then
                // rejected by the enclosing check.
                if (this.text.startsWith(word, this.pos)) {
                    this.pos += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = this.pos;
            // Any run of sign, digit, dot and exponent characters counts as a number; only an
            // empty run is refused.
            while (this.pos < this.text.length() && "+-0123456789.eE".indexOf(this.text.charAt(this.pos)) >= 0) {
                this.pos++;
            }
            if (start == this.pos) {
                throw error();
            }
            return new JsonNumber(this.text.substring(start, this.pos));
        }

        /**
         * Consumes the character only when it matches.
         */
        private boolean peek(char c) {
            if (this.pos < this.text.length() && this.text.charAt(this.pos) == c) {
                this.pos++;
                return true;
            }
            return false;
        }

        private String string() {
            StringBuilder sb = new StringBuilder();
            // Steps over the opening quote.
            this.pos++;
            while (this.pos < this.text.length()) {
                char c = this.text.charAt(this.pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                if (this.pos >= this.text.length()) {
                    // A backslash as the last character ends the loop and fails as unterminated.
                    break;
                }
                char e = this.text.charAt(this.pos++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 'r': sb.append('\r'); break;
                    case 't': sb.append('\t'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (this.pos + 4 > this.text.length()) {
                            throw error();
                        }
                        // Four hex digits give one char, so a surrogate pair takes two escapes
                        // giving two chars; non-hex digits make parseInt throw
                        // NumberFormatException.
                        sb.append((char) Integer.parseInt(this.text.substring(this.pos, this.pos + 4), 16));
                        this.pos += 4;
                        break;
                    // An escaped quote, backslash or slash gives itself, and so does any other
                    // letter, such as x.
                    default: sb.append(e);
                }
            }
            // Reached when the input ends before the closing quote.
            throw error();
        }
    }
}
