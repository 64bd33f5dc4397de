package DravoDor;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TreeMap;

/**
 * The rules of an OData version for a request body: the data and metadata namespaces, how the
 * entity type is named (JSON annotation, Atom category) and how a value is written in JSON; and
 * the date and time formats values are written with.
 */
public abstract class BodyFormat {
    private String dateFormat;
    private String dateTimeFormat;
    private String timeFormat;
    private String dateTimeOffsetFormat;
    private String timezone;
    private boolean defaultFormat;

    /** The date-time format set, "" until setFormats. */
    public String getFormat() {
        return this.dateTimeFormat == null ? "" : this.dateTimeFormat;
    }

    public void setFormats(String date, String dateTime, String time, String dateTimeOffset, String timezone) {
        this.dateFormat = date;
        this.dateTimeFormat = dateTime;
        this.timeFormat = time;
        this.dateTimeOffsetFormat = dateTimeOffset;
        this.timezone = timezone;
    }

    /** Whether it was made for the version rather than given by the request. */
    public void setDefault(boolean isDefault) {
        this.defaultFormat = isDefault;
    }

    public boolean isDefault() {
        return this.defaultFormat;
    }

    /** The data services namespace of the version. */
    public abstract String dataNamespace();

    /** The metadata namespace of the version. */
    public abstract String metadataNamespace();

    /** The JSON member that names the entity type, or null when the type is not known. */
    public abstract String typeAnnotation(String typeName);

    /** Whether Int64 and Decimal values are written as JSON strings. */
    protected abstract boolean quotesLargeNumbers();

    /** The Atom category term of the entity type. */
    public abstract String categoryTerm(String typeName);

    /** The value as a JSON value of its Edm type. */
    public String jsonValue(String edmType, String value) {
        if (value == null) {
            return "null";
        }
        String t = StringUtils.defaultIfEmpty(edmType, "Edm.String");
        if (t.startsWith("#Collection(") || t.startsWith("Collection(")) {
            String v = value.trim();
            return v.startsWith("[") ? v : "[\"" + JsonEscape.escape(value) + "\"]";
        }
        if (t.equals("Edm.Boolean")) {
            return String.valueOf(StringUtils.toBoolean(value, false));
        }
        boolean large = t.equals("Edm.Int64") || t.equals("Edm.Decimal");
        if (isNumber(value) && (t.equals("Edm.Int16") || t.equals("Edm.Int32") || t.equals("Edm.Byte") || t.equals("Edm.SByte")
                || t.equals("Edm.Double") || t.equals("Edm.Single") || large && !quotesLargeNumbers())) {
            return value.trim();
        }
        return "\"" + JsonEscape.escape(textOf(t, value)) + "\"";
    }

    /** The value as the text of its Edm type: dates and times in the formats set. */
    public String textOf(String edmType, String value) {
        try {
            if (edmType.equals("Edm.Date") && !StringUtils.isEmpty(this.dateFormat)) {
                return DateTime.parseWithZone(value, this.timezone).format(this.dateFormat);
            }
            if (edmType.equals("Edm.DateTime") && !StringUtils.isEmpty(this.dateTimeFormat)) {
                return DateTime.parseWithZone(value, this.timezone).format(this.dateTimeFormat);
            }
            if (edmType.equals("Edm.DateTimeOffset") && !StringUtils.isEmpty(this.dateTimeOffsetFormat)) {
                return DateTime.parseWithZone(value, this.timezone).format(this.dateTimeOffsetFormat);
            }
        } catch (RuntimeException e) {
            return value;
        }
        return value;
    }

    private static boolean isNumber(String value) {
        try {
            new java.math.BigDecimal(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The properties in name order, so a body is written the same way each time. */
    static TreeMap<String, ODataProperty> sorted(Hashtable<String, ODataProperty> props) {
        TreeMap<String, ODataProperty> map = new TreeMap<String, ODataProperty>();
        for (Enumeration<String> e = props.keys(); e.hasMoreElements();) {
            String k = e.nextElement();
            map.put(k, props.get(k));
        }
        return map;
    }
}
