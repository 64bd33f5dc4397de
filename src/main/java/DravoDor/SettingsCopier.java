package DravoDor;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads what an OData request needs from the connection's metadata (the table scripts): the
 * columns of an entity with their other:* properties, the table of a name or entity set; and the
 * values of a statement: a column's value, the literal of a column = value condition; and copies the
 * connection's settings into a request's settings; and statement settings as text.
 */
public final class SettingsCopier {
    private SettingsCopier() {
    }

    /**
     * The connection's HTTP settings (proxy, timeout, trust store, ...) as HttpSettings names them,
     * then every other connection property, each where the bag has no value for its key.
     */
    public static void copy(PropertyBag settings, ConnectionProps connection) throws AuthException {
        if (!(connection instanceof RequestContext)) {
            return;
        }
        HttpSettings.apply(settings, (RequestContext) connection);
        for (String name : ((RequestContext) connection).getPropertyNames()) {
            String value = connection.getProperty(name);
            if (StringUtils.isEmpty(settings.getString(name)) && !StringUtils.isEmpty(value)) {
                settings.setValue(name, value);
            }
        }
    }

    private static MetadataProvider provider(Object conn) {
        if (!(conn instanceof DriverConnection)) {
            throw ErrorFactory.create(ErrorCategory.RSB, "The connection has no metadata to read.");
        }
        return ((DriverConnection) conn).getProvider();
    }

    private static Column[] columns(Object conn, String catalog, String schema, String table) {
        try {
            Column[] cols = provider(conn).getColumns(StringUtils.defaultIfEmpty(catalog, null), StringUtils.defaultIfEmpty(schema, null), table, null);
            return cols == null ? new Column[0] : cols;
        } catch (AuthException e) {
            throw e;
        } catch (Exception e) {
            throw ErrorFactory.wrap(e);
        }
    }

    public static ColumnCollection buildColumns(Request request, String catalog, String schema, String entity) {
        return new ColumnCollection(columns(request.getAttribute("connection"), catalog, schema, entity));
    }

    /** The columns of the table of the entity set. */
    public static ColumnCollection buildColumns(ConnectionProps conn, String entitySet) {
        TableInfo t = resolveTable((RequestContext) conn, entitySet, false);
        return new ColumnCollection(columns(conn, t.getCatalog(), t.getSchema(), t.getName()));
    }

    public static ColumnCollection buildColumns(ConnectionProps conn, String schema, String catalog, String entity) {
        return new ColumnCollection(columns(conn, catalog, schema, entity));
    }

    public static Column[] loadColumns(Request request, String schema, String catalog, String table) {
        return columns(request.getAttribute("connection"), catalog, schema, table);
    }

    public static Column[] loadColumns(ConnectionProps conn, String schema, String catalog, String table) {
        return columns(conn, catalog, schema, table);
    }

    public static ColumnCollection loadEntityColumns(RequestContext conn, String entitySet) {
        return buildColumns(conn, entitySet);
    }

    /**
     * The table of the name, else the table whose other:TableHref is the name (an entity set);
     * an error when there is none.
     */
    public static TableInfo resolveTable(RequestContext conn, String name, boolean caseSensitive) {
        return resolveTableRef(conn, null, null, name, caseSensitive, false);
    }

    public static TableInfo resolveTableRef(RequestContext conn, String catalog, String schema, String name, boolean caseSensitive, boolean views) {
        try {
            TableInfo[] tables = provider(conn).getTables(StringUtils.defaultIfEmpty(catalog, null), StringUtils.defaultIfEmpty(schema, null), null, null);
            List<TableInfo> byHref = new ArrayList<TableInfo>();
            for (TableInfo t : tables) {
                if (caseSensitive ? t.getName().equals(name) : t.getName().equalsIgnoreCase(name)) {
                    return t;
                }
                if (StringUtils.equalsIgnoreCase(t.getProperty("other:TableHref"), name)) {
                    byHref.add(t);
                }
            }
            if (!byHref.isEmpty()) {
                return byHref.get(0);
            }
        } catch (AuthException e) {
            throw e;
        } catch (Exception e) {
            throw ErrorFactory.wrap(e);
        }
        throw ErrorFactory.create(ErrorCategory.RSB, "Invalid object name '{0}'.", name);
    }

    /** The value the columns give the name (ignoring case), or null. */
    public static String findValue(Iterable<SelectItem> columns, String name) {
        for (SelectItem c : columns) {
            if (c.getName().equalsIgnoreCase(name)) {
                return c.getSource().getValue(null, null);
            }
        }
        return null;
    }

    /** The value of the column in a column = value term of the condition (terms joined by AND), or null. */
    public static String getFilterValue(Condition where, String column) {
        if (where instanceof ConditionExpression && ((ConditionExpression) where).getOperator() == LogicalOperator.And) {
            String v = getFilterValue(((ConditionExpression) where).getLeft(), column);
            return v != null ? v : getFilterValue(((ConditionExpression) where).getRight(), column);
        }
        if (where instanceof BinaryExpression && ((BinaryExpression) where).getOperator() == Operator.EQUAL) {
            BinaryExpression b = (BinaryExpression) where;
            ExpressionBase name = b.getLeft() instanceof ColumnExpr ? b.getLeft() : b.getRight();
            ExpressionBase value = name == b.getLeft() ? b.getRight() : b.getLeft();
            if (name instanceof ColumnExpr && !(value instanceof ColumnExpr) && ((ColumnExpr) name).getName().equalsIgnoreCase(column)) {
                try {
                    Object v = value.evaluate(null, null);
                    return v == null ? null : v.toString();
                } catch (Exception e) {
                    throw ErrorFactory.wrap(e);
                }
            }
        }
        return null;
    }

    /** Adds the cookies of a "name=value; name=value" header to the request's cookies. */
    public static void copyCookies(String cookie, PropertyBag bag) throws AuthException {
        HttpSettings.applyCookies(cookie, bag);
    }

    /** The SQL verb of the statement type, e.g. INSERT. */
    public static String getVerb(StatementType type) {
        return type.name();
    }

    /**
     * The table of the connection whose name is the file name (or whose file, other:uri, has that
     * name); with an error when asked and none is found, else null.
     */
    public static TableRow findRow(Request request, String fileName, boolean required) throws AuthException {
        RequestContext conn = (RequestContext) request.getAttribute("connection");
        try {
            for (TableRow row : conn.query(null, null, null)) {
                String uri = row.getValue("other:uri");
                if (StringUtils.equalsIgnoreCase(row.getValue("name"), fileName)
                        || (uri != null && StringUtils.equalsIgnoreCase(StringUtils.fileName(uri), fileName))) {
                    return row;
                }
            }
        } catch (AuthException e) {
            throw e;
        } catch (Exception e) {
            throw ErrorFactory.wrap(e);
        }
        if (required) {
            throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "Invalid object name '{0}'.", fileName);
        }
        return null;
    }

    /** The pairs as a query string, the names and values encoded when asked. */
    public static String toQueryString(java.util.List<ParamPair> pairs, boolean encode) {
        StringBuilder sb = new StringBuilder();
        for (ParamPair p : pairs) {
            sb.append(sb.length() == 0 ? "" : "&").append(encode ? S3Util.encode(p.name) : p.name).append('=')
                    .append(encode ? S3Util.encode(p.value) : p.value);
        }
        return sb.toString();
    }
}
