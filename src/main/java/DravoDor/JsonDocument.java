package DravoDor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A JSON document read whole, whose values are selected by paths of the form /json/a/[1]/b: the
 * root is /json, a step names a member of an object, [n] the n-th element of an array (from 1).
 */
public class JsonDocument {
    private String input;
    private Object root;
    private Object selected;
    private String xpath = "/json";

    /** The document is always kept whole; the flag is accepted for the callers that set it. */
    public void setBuildDom(boolean buildDom) {
    }

    /** Takes a "Name=value" configuration; none changes how this document reads. */
    public String config(String setting) {
        return "";
    }

    /** The path selected after parse. */
    public void setXPath(String xpath) {
        this.xpath = xpath;
    }

    public void setInput(String input) {
        this.input = input;
    }

    /** Reads the input; text that is not JSON is an HTTP error. */
    public void parse() throws HttpException {
        try {
            Reader r = new Reader(this.input == null ? "" : this.input);
            this.root = r.value();
            r.skip();
            if (r.pos < r.text.length()) {
                throw new IllegalArgumentException("Unexpected text at position " + r.pos + " of the JSON document.");
            }
        } catch (RuntimeException e) {
            throw new HttpException(e);
        }
        this.selected = find(this.xpath);
    }

    public boolean hasPath(String path) {
        return find(path) != NONE;
    }

    /** Selects the value at the path when there is one. */
    public boolean tryXPath(String path) {
        Object v = find(path);
        if (v == NONE) {
            return false;
        }
        this.selected = v;
        return true;
    }

    public void select(String path) {
        Object v = find(path);
        if (v == NONE) {
            throw ErrorFactory.create(ErrorCategory.HTTP, "The path {0} is not in the JSON document.", path);
        }
        this.selected = v;
    }

    /** The selected value as text: a string, number or boolean as it is, null as "", others as JSON. */
    public String getText() {
        if (this.selected == null || this.selected == NONE) {
            return "";
        }
        if (this.selected instanceof Map || this.selected instanceof List) {
            StringBuilder sb = new StringBuilder();
            write(this.selected, sb);
            return sb.toString();
        }
        return this.selected.toString();
    }

    private static final Object NONE = new Object();

    private Object find(String path) {
        if (path == null || !(path.equals("/json") || path.startsWith("/json/"))) {
            return NONE;
        }
        Object current = this.root;
        for (String step : path.substring(5).split("/")) {
            if (step.isEmpty()) {
                continue;
            }
            if (step.startsWith("[") && step.endsWith("]") && current instanceof List) {
                int i = StringUtils.toInt(step.substring(1, step.length() - 1), 0);
                List<?> list = (List<?>) current;
                if (i < 1 || i > list.size()) {
                    return NONE;
                }
                current = list.get(i - 1);
            } else if (current instanceof Map && ((Map<?, ?>) current).containsKey(step)) {
                current = ((Map<?, ?>) current).get(step);
            } else {
                return NONE;
            }
        }
        return current;
    }

    private static void write(Object v, StringBuilder sb) {
        if (v instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(first ? "" : ",").append('"').append(JsonEscape.escape(e.getKey().toString())).append("\":");
                write(e.getValue(), sb);
                first = false;
            }
            sb.append('}');
        } else if (v instanceof List) {
            sb.append('[');
            for (int i = 0; i < ((List<?>) v).size(); i++) {
                sb.append(i > 0 ? "," : "");
                write(((List<?>) v).get(i), sb);
            }
            sb.append(']');
        } else if (v instanceof String) {
            sb.append('"').append(JsonEscape.escape((String) v)).append('"');
        } else {
            sb.append(v);
        }
    }

    /** A recursive-descent reader of JSON text. */
    private static class Reader {
        final String text;
        int pos;

        Reader(String text) {
            this.text = text;
        }

        void skip() {
            while (this.pos < this.text.length() && Character.isWhitespace(this.text.charAt(this.pos))) {
                this.pos++;
            }
        }

        char peek() {
            skip();
            if (this.pos >= this.text.length()) {
                throw new IllegalArgumentException("Unexpected end of the JSON document.");
            }
            return this.text.charAt(this.pos);
        }

        void expect(char c) {
            if (peek() != c) {
                throw new IllegalArgumentException("Expected '" + c + "' at position " + this.pos + " of the JSON document.");
            }
            this.pos++;
        }

        Object value() {
            char c = peek();
            if (c == '{') {
                this.pos++;
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                if (peek() == '}') {
                    this.pos++;
                    return map;
                }
                while (true) {
                    String key = string();
                    expect(':');
                    map.put(key, value());
                    if (peek() == ',') {
                        this.pos++;
                        continue;
                    }
                    expect('}');
                    return map;
                }
            }
            if (c == '[') {
                this.pos++;
                List<Object> list = new ArrayList<Object>();
                if (peek() == ']') {
                    this.pos++;
                    return list;
                }
                while (true) {
                    list.add(value());
                    if (peek() == ',') {
                        this.pos++;
                        continue;
                    }
                    expect(']');
                    return list;
                }
            }
            if (c == '"') {
                return string();
            }
            int start = this.pos;
            while (this.pos < this.text.length() && "{}[],: \t\r\n\"".indexOf(this.text.charAt(this.pos)) < 0) {
                this.pos++;
            }
            String word = this.text.substring(start, this.pos);
            if (word.equals("null")) {
                return null;
            }
            if (word.equals("true") || word.equals("false") || word.matches("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) {
                return word;
            }
            throw new IllegalArgumentException("Unexpected text '" + word + "' at position " + start + " of the JSON document.");
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (this.pos < this.text.length()) {
                char c = this.text.charAt(this.pos++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c == '\\') {
                    char e = this.text.charAt(this.pos++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u':
                            sb.append((char) Integer.parseInt(this.text.substring(this.pos, this.pos + 4), 16));
                            this.pos += 4;
                            break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            throw new IllegalArgumentException("Unterminated string in the JSON document.");
        }
    }
}
