package DravoDor;

/**
 * Copies the connection's settings into the settings of a request.
 */
public final class SettingsCopier {
    private SettingsCopier() {
    }

    /** Every connection property whose key the bag has no value for. */
    public static void copy(PropertyBag settings, ConnectionProps connection) throws AuthException {
        if (!(connection instanceof RequestContext)) {
            return;
        }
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

    /**
     * The AWS credentials of the connection as the S3 requests read them: AWSAccessKey, AWSSecretKey,
     * AWSRegion, ... under AccessKey, SecretKey, Region, ..., else the unprefixed connection values;
     * values the settings have stay. (The full resolver, with profiles and STS, is AwsCredentialsResolver.)
     */
    public static void copyAwsCredentials(PropertyBag settings, ConnectionProps connection) throws AuthException {
        for (String key : new String[] { "AccessKey", "SecretKey", "Region", "RoleARN", "PrincipalARN", "UseVirtualHosting" }) {
            if (StringUtils.isEmpty(settings.getString(key))) {
                String value = StringUtils.firstNonEmpty(connection.getProperty("AWS" + key), connection.getProperty(key));
                if (!StringUtils.isEmpty(value)) {
                    settings.setValue(key, value);
                }
            }
        }
    }

    /** The pairs as a query string, the names and values encoded when asked. */
    public static String toQueryString(java.util.List<ParamPair> pairs, boolean encode) {
        StringBuilder sb = new StringBuilder();
        for (ParamPair p : pairs) {
            sb.append(sb.length() == 0 ? "" : "&").append(encode ? S3Util.encode(p.getName()) : p.getName()).append('=')
                    .append(encode ? S3Util.encode(p.getValue()) : p.getValue());
        }
        return sb.toString();
    }
}
