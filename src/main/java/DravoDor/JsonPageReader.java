/*
 * Reads one page of a JSON listing. parse turns the text into maps, lists and strings with the
 * nested Parser, then takes the next link and the result array from the paths set beforehand. Each
 * array element becomes a flattened row that goes to the handler, wrapped in a new RsbCallContext
 * sharing the outer request's connection and properties. The setters must run before parse, and
 * the handler must be set whenever the array has elements.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads one page of a JSON listing: each object of the array at the result path (/json/value) is
 * handed to the handler as the input item of a request, its members flattened with dots
 * (parentReference.driveId); the next page's link is read at the next-link path
 * (/json/[@odata.nextLink]: the member named in the brackets).
 */
public class JsonPageReader {
    /**
     * parse casts this to RsbCallContext to reach its connection and properties, so it must be
     * one.
     */
    private final Request request;
    private String nextLinkPath;
    private String resultPath;
    /**
     * When true, a missing or non-array result throws; when false, parse returns with no items and
     * keeps any next link it found.
     */
    private boolean strict = true;
    private ProcessorHandler handler;
    /**
     * Written only by parse: the string at the next-link path of the last page, or null.
     */
    private String nextLink;

    public JsonPageReader(Request request) {
        this.request = request;
    }

    public void setNextLinkPath(String path) {
        this.nextLinkPath = path;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public void setResultPath(String path) {
        this.resultPath = path;
    }

    public void setHandler(ProcessorHandler handler) {
        this.handler = handler;
    }

    public String getNextLink() {
        return nextLink;
    }

    public void parse(String json) throws AuthException {
        Object doc = new Parser(json).value();
        // Cleared first so a previous page's link does not survive when this page has none.
        nextLink = null;
        Object link = at(doc, nextLinkPath);
        if (link instanceof String) {
            nextLink = (String) link;
        }
        Object items = at(doc, resultPath);
        // A null path, an absent member and a non-array value all land here.
        if (!(items instanceof List)) {
            if (strict) {
                throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "No array was found at {0}.", resultPath);
            }
            return;
        }
        RsbCallContext outer = (RsbCallContext) request;
        for (Object item : (List<?>) items) {
            QueryRunner row = new QueryRunner(new Session2());
            // Elements that are not objects still yield an item, with an empty row.
            if (item instanceof Map) {
                flatten("", (Map<?, ?>) item, row);
            }
            // Each item gets its own fresh row and output bag; the callback does nothing.
            handler.addItem(new RsbCallContext(outer.getConnection(), (QueryRunner) outer.getProperties(), row,
                    new QueryRunner(new Session2()), (h, r) -> { }));
        }
    }

    /**
     * Nested objects recurse with the key plus "." as prefix; null and array values are dropped.
     * Example: {"a":{"b":"1","c":null,"d":["x"]}} sets only a.b=1.
     */
    private static void flatten(String prefix, Map<?, ?> map, PropertyBag row) throws AuthException {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String key = prefix + e.getKey();
            if (e.getValue() instanceof Map) {
                flatten(key + ".", (Map<?, ?>) e.getValue(), row);
            } else if (e.getValue() != null && !(e.getValue() instanceof List)) {
                row.setValue(key, String.valueOf(e.getValue()));
            }
        }
    }

    /** The value at a path /json/a/b or /json/[@name]. */
    private static Object at(Object doc, String path) {
        // A path that was never set gives null, so there is no link or no array.
        if (path == null) {
            return null;
        }
        Object cur = doc;
        // The "json" step stands for the root, so "/json/value" looks up "value" in the top
        // object.
        for (String step : StringUtils.splitOn(path, true, "/", false)) {
            if (step.equals("json")) {
                continue;
            }
            String name = step.startsWith("[@") && step.endsWith("]") ? step.substring(2, step.length() - 1) : step;
            // [@odata.nextLink] names the member "@odata.nextLink" (or "odata.nextLink")
            Map<?, ?> m = cur instanceof Map ? (Map<?, ?>) cur : null;
            // Any step taken from a list or scalar yields null, so array indices cannot be
            // addressed here.
            cur = m == null ? null : m.containsKey(name) ? m.get(name) : m.get("@" + name);
        }
        return cur;
    }

    /** A small JSON parser: objects as maps, arrays as lists, scalars as text (null as null). */
    private static final class Parser {
        private final String s;
        /**
         * Cursor shared by value, string and skip; each call leaves it just past what it read.
         */
        private int i;

        Parser(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    skip();
                    String k = string();
                    skip();
                    // Steps over the colon without checking it.
                    i++; // :
                    m.put(k, value());
                    skip();
                    // Reads the character after a member: "}" ends the object, anything else (the
                    // comma) starts the next member.
                    if (s.charAt(i++) == '}') {
                        return m;
                    }
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<Object>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    skip();
                    if (s.charAt(i++) == ']') {
                        return l;
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            // Numbers, true and false are read as raw text up to a delimiter or whitespace, so
            // "12.5}" yields "12.5".
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String t = s.substring(start, i);
            // The JSON literal null becomes Java null, which flatten then skips.
            return t.equals("null") ? null : t;
        }

        /**
         * Called with the cursor on the opening quote; returns with it past the closing quote.
         */
        private String string() {
            StringBuilder sb = new StringBuilder();
            i++;
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\') {
                    char e = s.charAt(i++);
                    if (e == 'u') {
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    } else {
                        // Any other escaped character, such as a quote, backslash or slash, stands
                        // for itself.
                        sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                    }
                } else {
                    sb.append(c);
                }
            }
            i++;
            return sb.toString();
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
