package DravoDor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the JSON of OData responses: objects as ordered maps, arrays as lists, numbers as their
 * text, true/false as Boolean, null as null.
 */
final class ODataJson {
    private final String text;
    private int pos;

    private ODataJson(String text) {
        this.text = text;
    }

    static Object parse(String text) {
        ODataJson p = new ODataJson(text);
        Object v = p.value();
        p.space();
        if (p.pos < p.text.length()) {
            throw p.error();
        }
        return v;
    }

    private AdoException error() {
        return ErrorFactory.create(ErrorCategory.DATA_SOURCE, "Invalid JSON at position {0}.", this.pos);
    }

    private void space() {
        while (this.pos < this.text.length() && Character.isWhitespace(this.text.charAt(this.pos))) {
            this.pos++;
        }
    }

    private Object value() {
        space();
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
                String key = string();
                space();
                expect(':');
                map.put(key, value());
                space();
            } while (accept(','));
            expect('}');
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
                list.add(value());
                space();
            } while (accept(','));
            expect(']');
            return list;
        }
        if (c == '"') {
            return string();
        }
        for (String word : new String[] { "true", "false", "null" }) {
            if (this.text.startsWith(word, this.pos)) {
                this.pos += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = this.pos;
        while (this.pos < this.text.length() && "+-0123456789.eE".indexOf(this.text.charAt(this.pos)) >= 0) {
            this.pos++;
        }
        if (start == this.pos) {
            throw error();
        }
        return this.text.substring(start, this.pos);
    }

    private boolean peek(char c) {
        if (this.pos < this.text.length() && this.text.charAt(this.pos) == c) {
            this.pos++;
            return true;
        }
        return false;
    }

    private boolean accept(char c) {
        space();
        return peek(c);
    }

    private void expect(char c) {
        space();
        if (!peek(c)) {
            throw error();
        }
    }

    private String string() {
        expect('"');
        StringBuilder sb = new StringBuilder();
        while (this.pos < this.text.length()) {
            char c = this.text.charAt(this.pos++);
            if (c == '"') {
                return sb.toString();
            }
            if (c == '\\' && this.pos < this.text.length()) {
                char e = this.text.charAt(this.pos++);
                switch (e) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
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
        throw error();
    }
}
