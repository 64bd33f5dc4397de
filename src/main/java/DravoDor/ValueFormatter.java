/*
 * Turns string values into OData literals and builds entity request bodies as JSON or Atom text.
 * The formatValue overloads funnel into the longest one, which builds the literal and then
 * optionally percent-encodes it, and literalValue strips the typed form back off. Each formatBody
 * overload walks the properties in the order BodyFormat.sorted gives, recursing into complex
 * properties, while BodyFormat supplies the type annotation, the value text and the namespaces.
 * Every member is static and there is no shared state, so calls may come in any order.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * OData literals of values (key predicates, bind paths) and the request bodies of entities, in
 * JSON or Atom.
 */
public final class ValueFormatter {
    private ValueFormatter() {
    }

    /**
     * Shorter overloads fill in the defaults: not raw, no date formats, no time zone, no URL
     * encoding.
     */
    public static String formatValue(String edmType, String value, double version, String prefix) {
        return formatValue(edmType, value, version, prefix, false);
    }

    public static String formatValue(String edmType, String value, double version, String prefix, boolean raw) {
        return formatValue(edmType, value, version, prefix, raw, null, null, null, null, false);
    }

    /**
     * The OData literal of the value: strings quoted with '' for a quote; before 4.0 the typed
     * forms (123L, 1.5M, 2.0d, guid'..', datetime'..', datetimeoffset'..', time'..'), from 4.0
     * the bare ones; a type outside Edm as prefix'value'. Dates are written in the formats given
     * (in the zone given). raw gives the value as it is; urlEncode percent-encodes the literal for
     * a URL path.
     */
    public static String formatValue(String edmType, String value, double version, String prefix, boolean raw, String dateFormat,
            String dateTimeFormat, String dateTimeOffsetFormat, String timezone, boolean urlEncode) {
        // Encoding is applied to the finished literal, so it covers the quotes and suffix letters
        // as well as the value.
        String literal = literal(edmType, value, version, prefix, raw, dateFormat, dateTimeFormat, dateTimeOffsetFormat, timezone);
        return urlEncode ? StringUtils.percentEncode(literal) : literal;
    }

    private static String literal(String edmType, String value, double version, String prefix, boolean raw, String dateFormat,
            String dateTimeFormat, String dateTimeOffsetFormat, String timezone) {
        // A null value gives the bare keyword null before raw or the type is looked at, so it is
        // never quoted.
        if (value == null) {
            return "null";
        }
        if (raw) {
            return value;
        }
        // A missing or empty type is treated as a string, so O'Brien gives 'O''Brien'.
        String t = StringUtils.defaultIfEmpty(edmType, "Edm.String");
        // From 4.0 on the suffixes and typed wrappers are dropped: an Int64 value " 53 " gives 53L
        // below 4.0 and 53 from 4.0.
        boolean v4 = version >= 4;
        switch (t) {
        case "Edm.String":
            return "'" + value.replace("'", "''") + "'";
        case "Edm.Boolean":
            return String.valueOf(StringUtils.toBoolean(value, false));
        case "Edm.Byte":
        case "Edm.SByte":
        case "Edm.Int16":
        case "Edm.Int32":
            // The text is only trimmed; it is not checked to be numeric.
            return value.trim();
        case "Edm.Int64":
            return v4 ? value.trim() : value.trim() + "L";
        case "Edm.Decimal":
            return v4 ? value.trim() : value.trim() + "M";
        case "Edm.Double":
            return v4 ? value.trim() : value.trim() + "d";
        case "Edm.Single":
            return v4 ? value.trim() : value.trim() + "f";
        case "Edm.Guid":
            // Unlike the numeric types, a Guid value is not trimmed.
            return v4 ? value : "guid'" + value + "'";
        case "Edm.Date":
            // A Date gets no typed wrapper in any version, only reformatting.
            return date(value, dateFormat, "yyyy-MM-dd", timezone);
        case "Edm.DateTime": {
            String d = date(value, dateTimeFormat, "yyyy-MM-dd'T'HH:mm:ss", timezone);
            return v4 ? d : "datetime'" + d + "'";
        }
        case "Edm.DateTimeOffset": {
            // The default format string is handed unchanged to DateTime's formatter, which decides
            // what its letters mean.
            String d = date(value, dateTimeOffsetFormat, "yyyy-MM-dd'T'HH:mm:ss.fffzzz", timezone);
            return v4 ? d : "datetimeoffset'" + d + "'";
        }
        case "Edm.Time":
            return v4 ? value : "time'" + value + "'";
        case "Edm.TimeOfDay":
            return value;
        case "Edm.Binary":
            // Binary is written binary'..' from 4.0 and X'..' before it.
            return (v4 ? "binary'" : "X'") + value + "'";
        default:
            // Any non-Edm type is quoted behind the given prefix: prefix NS.Color with value Red
            // gives NS.Color'Red', and a null prefix leaves just 'Red'.
            return StringUtils.defaultIfNull(prefix, "") + "'" + value.replace("'", "''") + "'";
        }
    }

    /** The value of an OData literal: 'it''s' gives it's, 53L gives 53, guid'..' and datetime'..' their text. */
    public static String literalValue(String literal) {
        // The first alternative takes an optional dotted name, then everything up to the last
        // quote; the second takes a number with a one-letter suffix. For example, guid'ab' gives
        // ab, 1.5e3d gives 1.5e3, and 42, which has no suffix, matches neither and comes back
        // trimmed.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[\\w.]*'(.*)'|([-+]?[0-9.]+(?:[eE][-+]?[0-9]+)?)[LMDFlmdf]").matcher(literal.trim());
        // Quoted content has each doubled quote collapsed back to one.
        return !m.matches() ? literal.trim() : m.group(1) != null ? m.group(1).replace("''", "'") : m.group(2);
    }

    private static String date(String value, String format, String defaultFormat, String timezone) {
        try {
            // The value is parsed in the given zone and reformatted; if parsing or formatting
            // throws a RuntimeException, the text is returned as given.
            return DateTime.parseWithZone(value, timezone).format(StringUtils.defaultIfEmpty(format, defaultFormat));
        } catch (RuntimeException e) {
            return value;
        }
    }

    /** The type name an enumeration literal carries: the property's type when it is not an Edm type. */
    public static String prefixFor(ODataProperty property, PrefixMode mode) {
        // A property supplies its edmType field; a column, below, supplies its
        // other:internaldatatype property.
        return prefix(property.edmType, mode);
    }

    public static String prefixFor(Column column, PrefixMode mode) {
        return prefix(column.getString("other:internaldatatype"), mode);
    }

    private static String prefix(String type, PrefixMode mode) {
        // A prefix is given only in USE_PREFIX mode, for a non-empty type that starts with neither
        // "Edm." nor "#" and does not contain ".Edm.": NS.Color gives NS.Color, and Edm.Int32
        // gives "".
        return mode == PrefixMode.USE_PREFIX && !StringUtils.isEmpty(type) && !type.startsWith("Edm.") && !type.startsWith("#")
                && !type.contains(".Edm.") ? type : "";
    }

    /** The parts of the key predicate of an entity URL: "Orders(5)" gives 5; "(A=1,B='x,y')" gives A=1 and B='x,y'. */
    public static String[] splitUrl(String url) {
        // Both parentheses are found from the end, so "Customers(1)/Orders(5)" yields 5. No "(" or
        // a ")" before it yields an empty array.
        int open = url.lastIndexOf('(');
        int close = url.lastIndexOf(')');
        if (open < 0 || close < open) {
            return new String[0];
        }
        List<String> parts = new ArrayList<String>();
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for (char c : url.substring(open + 1, close).toCharArray()) {
            // The quote character is kept in the part and only toggles the state; a doubled quote
            // toggles twice, so a comma after it still counts as quoted.
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == ',' && !quoted) {
                parts.add(part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        // The last part is added after the loop, so "()" gives one empty string and "(5)" gives
        // "5".
        parts.add(part.toString());
        return parts.toArray(new String[0]);
    }

    /** Whether the table writes columns it does not list (its other:entitykeyfilter). */
    public static boolean hasKeyFilter(RequestContext conn, TableInfo table, DataSource source, ColumnCollection columns) {
        // The result depends only on the table's other:entitykeyfilter property, read as false
        // when absent or not a boolean.
        return StringUtils.toBoolean(table.getProperty("other:entitykeyfilter"), false);
    }

    /** Whether the connection sends its changes as batches (UseBatchRequests). */
    public static boolean isBatchEnabled(RequestContext conn) {
        // A null connection counts as not batching.
        return conn != null && conn.getBoolean("UseBatchRequests", false);
    }

    /**
     * The JSON body of an entity: the type annotation of the version (unless excluded or the type
     * is unknown), the properties (complex ones as objects of their members) and the relations.
     */
    public static String formatBody(String nameSpace, String relations, String accept, String schemaNamespace, String entityName,
            Hashtable<String, ODataProperty> properties, double version, BodyFormat format, boolean excludeControlInfo, String tabPrefix,
            boolean isBatch) {
        List<String> members = new ArrayList<String>();
        if (!excludeControlInfo && !StringUtils.isEmpty(entityName)) {
            // The type annotation comes first and uses the name qualified with the schema
            // namespace when one is given.
            members.add(format.typeAnnotation(StringUtils.isEmpty(schemaNamespace) ? entityName : schemaNamespace + "." + entityName));
        }
        for (Map.Entry<String, ODataProperty> e : BodyFormat.sorted(properties).entrySet()) {
            members.add(jsonMember(e.getValue(), format));
        }
        StringBuilder sb = new StringBuilder(tabPrefix).append("{");
        for (int i = 0; i < members.size(); i++) {
            // Each member goes on its own CRLF line, indented by tabPrefix plus two spaces, with a
            // comma before every member but the first.
            sb.append(i > 0 ? ",\r\n" : "\r\n").append(tabPrefix).append("  ").append(members.get(i));
        }
        if (!StringUtils.isEmpty(relations)) {
            // Relations text is appended as given, preceded by a comma only when members came
            // before it.
            sb.append(members.isEmpty() ? "\r\n" : ",\r\n").append(relations);
        }
        return sb.append("\r\n").append(tabPrefix).append("}").toString();
    }

    private static String jsonMember(ODataProperty p, BodyFormat format) {
        // The JSON name is the column name, falling back to the property name, and is
        // JSON-escaped.
        String name = "\"" + JsonEscape.escape(StringUtils.defaultIfEmpty(p.columnName, p.propertyName)) + "\": ";
        // A property with children becomes a nested object whose members, recursed the same way,
        // stay on one line joined by ", ".
        if (p.children != null) {
            StringBuilder sb = new StringBuilder("{");
            int i = 0;
            for (ODataProperty c : BodyFormat.sorted(p.children).values()) {
                sb.append(i++ > 0 ? ", " : "").append(jsonMember(c, format));
            }
            return name + sb.append("}");
        }
        return name + format.jsonValue(p.edmType, p.value);
    }

    /**
     * The Atom entry of an entity: its category, the relations (links) and the properties in
     * m:properties.
     */
    public static String formatBody(String nameSpace, String relations, String accept, String schemaNamespace, String entityName,
            Hashtable<String, ODataProperty> properties, double version, BodyFormat format, String tabPrefix, boolean isBatch) {
        String d = format.dataNamespace();
        String m = format.metadataNamespace();
        // Both namespaces come from the format, so the d: and m: prefixes below resolve to
        // whatever it returns.
        StringBuilder sb = new StringBuilder(tabPrefix).append("<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:d=\"").append(d)
                .append("\" xmlns:m=\"").append(m).append("\">\r\n");
        if (!StringUtils.isEmpty(entityName)) {
            String type = StringUtils.isEmpty(schemaNamespace) ? entityName : schemaNamespace + "." + entityName;
            // From 4.0 the category scheme is the OASIS scheme URL; before that it is the data
            // namespace with "/scheme" appended.
            sb.append(tabPrefix).append("  <category term=\"").append(xml(format.categoryTerm(type))).append("\" scheme=\"")
                    .append(version >= 4 ? "http://docs.oasis-open.org/odata/ns/scheme" : d + "/scheme").append("\"/>\r\n");
        }
        if (!StringUtils.isEmpty(relations)) {
            // A line break is added only when the relations text does not already end with one.
            sb.append(relations).append(relations.endsWith("\n") ? "" : "\r\n");
        }
        sb.append(tabPrefix).append("  <content type=\"application/xml\">\r\n").append(tabPrefix).append("    <m:properties>\r\n");
        for (ODataProperty p : BodyFormat.sorted(properties).values()) {
            sb.append(tabPrefix).append("      ").append(atomProperty(p, format)).append("\r\n");
        }
        return sb.append(tabPrefix).append("    </m:properties>\r\n").append(tabPrefix).append("  </content>\r\n").append(tabPrefix)
                .append("</entry>").toString();
    }

    private static String atomProperty(ODataProperty p, BodyFormat format) {
        String name = "d:" + StringUtils.defaultIfEmpty(p.columnName, p.propertyName);
        // The m:type attribute is left out for strings and for properties with no type.
        String type = StringUtils.isEmpty(p.edmType) || p.edmType.equals("Edm.String") ? "" : " m:type=\"" + xml(p.edmType) + "\"";
        // Children are checked before the value, so a complex property is written from its
        // children even when its value is null.
        if (p.children != null) {
            StringBuilder sb = new StringBuilder("<").append(name).append(type).append(">");
            for (ODataProperty c : BodyFormat.sorted(p.children).values()) {
                sb.append(atomProperty(c, format));
            }
            return sb.append("</").append(name).append(">").toString();
        }
        if (p.value == null) {
            // A null leaf is written as a self-closing element marked m:null="true".
            return "<" + name + type + " m:null=\"true\"/>";
        }
        // Leaf text comes from the format, with an empty type taken as Edm.String, and is then
        // XML-escaped.
        return "<" + name + type + ">" + xml(format.textOf(StringUtils.defaultIfEmpty(p.edmType, "Edm.String"), p.value)) + "</" + name + ">";
    }

    static String xml(String s) {
        // The ampersand is replaced first, so the entities made by the later replacements are not
        // escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
