package DravoDor;

/**
 * The HTTP settings of the connection as the keys of a request's properties (the keys
 * HttpRequestSettings reads). A value already in the properties is kept.
 * <ul>
 * <li>under their own names: User, Password, AuthScheme, UserAgent, Timeout, FollowRedirects, Accept, ContentType, HttpVersion,
 * TransferDataLimit, UseHttpKeepAlive, RetryStatusCodes, RetryOnCommonError, PlatformErrors,
 * ErrorRetryPath, ErrorRetryValue, ErrorMaxReqRetries, ErrorRetryWaitTime, RetryMatch,
 * ErrorCodePath, ErrorMessagePath, SSLClientCert*, SSLEnabledProtocols;</li>
 * <li>SSLServerCert as sslcert; Proxy* and Firewall* as proxy_* and firewall_*; Url as baseurl;</li>
 * <li>CustomHeaders ("Name: value" lines) as header:name / header:value;</li>
 * <li>Cookies ("name=value; ...") as cookiename / cookievalue.</li>
 * </ul>
 */
public final class HttpSettings {
    private static final String[] NAMES = { "User", "Password", "AuthScheme", "UserAgent", "Timeout", "FollowRedirects", "Accept", "ContentType",
            "HttpVersion", "TransferDataLimit", "UseHttpKeepAlive", "RetryStatusCodes", "RetryOnCommonError",
            "PlatformErrors", "ErrorRetryPath", "ErrorRetryValue", "ErrorMaxReqRetries", "ErrorRetryWaitTime",
            "RetryMatch", "ErrorCodePath", "ErrorMessagePath", "SSLClientCert", "SSLClientCertPassword",
            "SSLClientCertSubject", "SSLClientCertType", "SSLEnabledProtocols" };

    private static final String[][] MAPPED = { { "SSLServerCert", "sslcert" }, { "Url", "baseurl" },
            { "ProxyServer", "proxy_server" }, { "ProxyPort", "proxy_port" }, { "ProxyUser", "proxy_user" },
            { "ProxyPassword", "proxy_password" }, { "ProxyAuthScheme", "proxy_authscheme" },
            { "ProxyAutoDetect", "proxy_auto" }, { "ProxySSLType", "proxy_ssltype" },
            { "ProxyExceptions", "proxy_exceptions" }, { "FirewallServer", "firewall_server" },
            { "FirewallPort", "firewall_port" }, { "FirewallUser", "firewall_user" },
            { "FirewallPassword", "firewall_password" }, { "FirewallType", "firewall_type" } };

    private HttpSettings() {
    }

    public static void apply(PropertyBag props, RequestContext context) throws AuthException {
        for (String name : NAMES) {
            copy(props, name, context.getProperty(name));
        }
        for (String[] m : MAPPED) {
            copy(props, m[1], context.getProperty(m[0]));
        }
        String headers = context.getProperty("CustomHeaders");
        if (!StringUtils.isEmpty(headers) && props.getCount("header:name") == 0) {
            for (String line : StringUtils.split(headers, true, "\r\n")) {
                int colon = line.indexOf(':');
                if (colon <= 0) {
                    throw ErrorFactory.create(ErrorCategory.HTTP, "Invalid header: {0}. Use the syntax Name: value.", line);
                }
                int i = props.getCount("header:name");
                props.setValueAt("header:name", line.substring(0, colon).trim(), i);
                props.setValueAt("header:value", line.substring(colon + 1).trim(), i);
            }
        }
        if (props.getCount("cookiename") == 0) {
            applyCookies(context.getProperty("Cookies"), props);
        }
    }

    /** Adds the cookies of a "name=value; name=value" text. */
    public static void applyCookies(String cookies, PropertyBag props) throws AuthException {
        for (String cookie : StringUtils.split(cookies, true, ";")) {
            int eq = cookie.indexOf('=');
            addCookie(props, eq < 0 ? cookie : cookie.substring(0, eq).trim(), eq < 0 ? "" : cookie.substring(eq + 1).trim());
        }
    }

    public static void addCookie(PropertyBag props, String name, String value) throws AuthException {
        int i = props.getCount("cookiename");
        props.setValueAt("cookiename", name, i);
        props.setValueAt("cookievalue", value, i);
    }

    /**
     * The properties of a request: its inputs over the HTTP settings of its connection; a relative
     * url (urltype "relative") joined to the base url.
     */
    static PropertyBag requestBag(Request request) throws AuthException {
        PropertyBag bag = request.createItem();
        bag.copyFrom(request.getProperties());
        Object connection = request.getAttribute("connection");
        if (connection instanceof RequestContext) {
            apply(bag, (RequestContext) connection);
            AwsRequestAuth.apply(request, bag, (RequestContext) connection);
            OAuthRequestAuth.apply(request, bag, (RequestContext) connection);
        }
        String url = resolveUrl(bag.getString("url"), bag.getString("urltype"), bag.getString("baseurl"));
        if (url != null) {
            bag.setValue("url", url);
        }
        return bag;
    }

    /** The url, joined to the base url when its type is "relative". */
    static String resolveUrl(String url, String urlType, String baseUrl) {
        if (!StringUtils.equalsIgnoreCase(urlType, "relative") || StringUtils.isEmpty(baseUrl) || url == null) {
            return url;
        }
        return baseUrl.replaceAll("/+$", "") + "/" + url.replaceAll("^/+", "");
    }

    private static void copy(PropertyBag props, String key, String value) throws AuthException {
        if (!StringUtils.isEmpty(value) && StringUtils.isEmpty(props.getString(key))) {
            props.setValue(key, value);
        }
    }
}
