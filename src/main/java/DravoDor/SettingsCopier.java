package DravoDor;

/**
 * Copies the connection's settings into the settings of a request.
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
