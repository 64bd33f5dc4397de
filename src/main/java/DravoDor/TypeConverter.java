package DravoDor;

import java.sql.Types;

/**
 * The size, precision and scale of a script column's type. Scripts of version 20 and later take
 * the declared precision and scale; older (legacy) scripts take each type's own, and give text
 * keys 255 characters when they declare no size.
 */
public class TypeConverter {
    /** Extra information given as name=value pairs separated by ';', as a map in order; null when there is none. */
    public Object parse(String text) {
        if (StringUtils.isEmpty(text)) {
            return null;
        }
        java.util.Map<String, String> values = new java.util.LinkedHashMap<String, String>();
        for (String pair : text.split(";")) {
            int eq = pair.indexOf('=');
            if (!pair.trim().isEmpty()) {
                values.put((eq < 0 ? pair : pair.substring(0, eq)).trim(), eq < 0 ? "" : pair.substring(eq + 1).trim());
            }
        }
        return values;
    }

    public ValueType resolveType(int sqlType, Integer columnSize, String precision, String scale, boolean key) {
        ValueType t = new ValueType(sqlType);
        t.size = columnSize != null && columnSize > 0 ? columnSize : defaultSize(sqlType);
        t.precision = StringUtils.toInt(precision, isText(sqlType) ? t.size : defaultSize(sqlType));
        t.scale = StringUtils.toInt(scale, 0);
        return t;
    }

    public ValueType resolveLegacyType(int sqlType, Integer columnSize, String precision, String scale, boolean key) {
        ValueType t = new ValueType(sqlType);
        t.size = columnSize != null && columnSize > 0 ? columnSize : isText(sqlType) && key ? 255 : defaultSize(sqlType);
        t.precision = isText(sqlType) ? t.size : defaultSize(sqlType);
        t.scale = sqlType == Types.DECIMAL || sqlType == Types.NUMERIC ? StringUtils.toInt(scale, 0) : 0;
        return t;
    }

    /** The length in characters of a column shown as text. */
    public int getCharOctetLength(int sqlType, int size, int scale, String typeName, boolean key) {
        return size > 0 ? size : defaultSize(sqlType);
    }

    private static boolean isText(int sqlType) {
        return sqlType == Types.VARCHAR || sqlType == Types.LONGVARCHAR || sqlType == Types.CHAR;
    }

    private static int defaultSize(int sqlType) {
        return MetaUtils.getTypePriority(new Column(null, sqlType).getTypeName());
    }
}
