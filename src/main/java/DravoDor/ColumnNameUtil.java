package DravoDor;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for attribute and file names in scripts.
 */
final class ColumnNameUtil {
    private ColumnNameUtil() {
    }

    /** The name's namespace and label ("rss:title" is rss and title), or null for no name. */
    static ColumnName parseName(String name) {
        if (StringUtils.isEmpty(name)) {
            return null;
        }
        int colon = name.indexOf(':');
        return colon < 0 ? new ColumnName(null, name) : new ColumnName(name.substring(0, colon), name.substring(colon + 1));
    }

    /** The column name as rows key it: trimmed and in lower case. */
    static String normalize(String name) {
        return name == null ? null : name.trim().toLowerCase();
    }

    /** The value with each of the characters, and the escape character, preceded by the escape. */
    static String escape(String value, char[] chars, char escape) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == escape || new String(chars).indexOf(c) >= 0) {
                sb.append(escape);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** A name taken from a URL, with its %xx escapes decoded. */
    static String unescapeName(String name) {
        return URLDecoder.decode(name.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** A file name made relative to the folder of the running script. */
    static String resolve(SessionHolder holder, String name) {
        File f = new File(name);
        return f.isAbsolute() || holder.scriptPaths.isEmpty() ? name : new File(holder.scriptPaths.peek(), name).getPath();
    }
}
