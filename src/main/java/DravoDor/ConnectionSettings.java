/*
 * Abstract access to named connection settings, plus static helpers that turn connection values
 * into request properties. applySettings copies context values into a property bag under its own
 * keys and maps auth schemes. For three schemes it then runs a cookie or token logon through the
 * request. Logon results are cached in the context as _persist_ values with an expiry counted in
 * minutes, and getCookieState checks that expiry so a cached cookie is reused while enough time
 * remains. The remaining helpers decide from ApplyTransformations, or from the SQL, whether a kind
 * of transformation applies, and they supply aggregation formulas.
 */
package DravoDor;

import java.net.URI;
import java.util.Date;

public abstract class ConnectionSettings {

    /** The connection setting of the name, or null. */
    public abstract String getString(String name) throws AuthException;

    /** Sets a connection setting; the cached values (_accesskey, _expires, ...) are kept this way. */
    public abstract void setValue(String name, String value) throws AuthException;

    public abstract boolean getBoolean(String name, boolean defaultValue) throws AuthException;

    /** The connection the settings belong to. */
    public abstract RequestContext getRequestContext();

    /** A connection setting, as getString. */
    public String getSetting(String name) throws AuthException {
        return getString(name);
    }

    /** A connection setting, as getString. */
    public String getProperty(String name) throws AuthException {
        return getString(name);
    }

    /**
     * Formula names that getAggregationFormulas falls back to when the AggregationFormulas setting
     * is empty.
     */
    public static final String[] DEFAULT_AGGREGATIONS = new String[]{"countdistinct", "average", "sum", "min", "max", "$count"};

    /**
     * HTTP settings are applied first. After that, most values are copied only when they are
     * non-empty, so a value already in props survives when the context has none. odataversion and
     * EnableAtomicBatchOperations are always written. Logon for the three special schemes runs
     * after the url, credentials and OAuth values are already in props.
     */
    public static void applySettings(Request request, PropertyBag props, RequestContext context) throws AuthException {
        HttpSettings.apply(props, context);

        // Stays empty unless the url below is copied; the lowercased url is what the cookie logon
        // receives.
        String connUrl = "";
        boolean useSharePointAuth = false;
        boolean useSapB1Auth = false;
        boolean useSapBI = false;
        String value;
        // The context Url is used only when props has no url yet. A trailing $metadata is cut,
        // matched in any case, so ".../svc/$METADATA" becomes ".../svc/".
        if (!StringUtils.isEmpty(context.get("Url")) && StringUtils.isEmpty(props.getString("url"))) {
            value = context.get("Url");
            if (value.toLowerCase().endsWith("$metadata")) {
                value = value.substring(0, value.toLowerCase().lastIndexOf("$metadata"));
            }

            props.setValue("url", value);
            props.setValue("baseurl", value);
            connUrl = value.toLowerCase();
        }

        if (!StringUtils.isEmpty(context.get("Password"))) {
            props.setValue("password", context.get("Password"));
        }

        if (!StringUtils.isEmpty(context.get("User"))) {
            props.setValue("user", context.get("User"));
        }

        // Three scheme values switch authscheme to NONE and set a flag for a logon later on. The
        // two OAuth values set only the grant type and leave authscheme untouched. Any other value
        // passes through as given.
        if (!StringUtils.isEmpty(context.get("authscheme"))) {
            value = context.get("authscheme");
            if (value.equalsIgnoreCase("SHAREPOINTONLINE")) {
                props.setValue("authscheme", "NONE");
                useSharePointAuth = true;
            } else if (value.equalsIgnoreCase("SAPBUSINESSONE")) {
                props.setValue("authscheme", "NONE");
                useSapB1Auth = true;
            } else if (value.equalsIgnoreCase("SAPBIPLATFORM")) {
                props.setValue("authscheme", "NONE");
                useSapBI = true;
            } else if (value.equalsIgnoreCase("OAuthPassword")) {
                props.setValue("OAuthGrantType", "PASSWORD");
            } else if (value.equalsIgnoreCase("OAuthClient")) {
                props.setValue("OAuthGrantType", "CLIENT");
            } else {
                props.setValue("authscheme", value);
            }
        }

        if (!StringUtils.isEmpty(context.get("KerberosSPN"))) {
            props.setValue("kerberosspn", context.get("KerberosSPN"));
        }

        if (!StringUtils.isEmpty(context.get("Charset"))) {
            props.setValue("charset", context.get("Charset"));
        }

        // AUTO, in any case, leaves format unwritten.
        if (!StringUtils.isEmpty(context.get("DataFormat")) && !StringUtils.equalsIgnoreCase(context.get("DataFormat"), "AUTO")) {
            value = context.get("DataFormat");
            props.setValue("format", value);
        }

        // An explicit version other than AUTO is written to props both as odataversion and as
        // _persist_detectedodataversion. Without one, a _persist_detectedodataversion already in
        // the context is used. Failing both, the version is "auto".
        if (!StringUtils.isEmpty(context.get("ODataVersion")) && !context.get("ODataVersion").toUpperCase().equals("AUTO")) {
            props.setValue("odataversion", context.get("ODataVersion"));
            props.setValue("_persist_detectedodataversion", context.get("ODataVersion"));
        } else if (!StringUtils.isEmpty(context.get("_persist_detectedodataversion"))) {
            props.setValue("odataversion", context.get("_persist_detectedodataversion"));
        } else {
            props.setValue("odataversion", "auto");
        }

        if (!StringUtils.isEmpty(context.get("OAuthAccessToken"))) {
            props.setValue("OAuthAccessToken", context.get("OAuthAccessToken"));
        }

        if (!StringUtils.isEmpty(context.get("OAuthAccessTokenSecret"))) {
            props.setValue("OAuthAccessTokenSecret", context.get("OAuthAccessTokenSecret"));
        }

        if (!StringUtils.isEmpty(context.get("OAuthClientId"))) {
            props.setValue("OAuthClientID", context.get("OAuthClientId"));
        }

        if (!StringUtils.isEmpty(context.get("OAuthClientSecret"))) {
            props.setValue("OAuthClientSecret", context.get("OAuthClientSecret"));
        }

        if (!StringUtils.isEmpty(context.get("OAuthVersion"))) {
            props.setValue("version", context.get("OAuthVersion"));
        }

        if (!StringUtils.isEmpty(context.get("OAuthAuthorizationUrl"))) {
            props.setValue("OAuthAuthorizationUrl", context.get("OAuthAuthorizationUrl"));
        }

        if (!StringUtils.isEmpty(context.get("OAuthAccessTokenUrl"))) {
            props.setValue("OAuthAccessTokenUrl", context.get("OAuthAccessTokenUrl"));
        }

        if (!StringUtils.isEmpty(context.get("OAuthRequestTokenUrl"))) {
            props.setValue("OAuthRequestTokenUrl", context.get("OAuthRequestTokenUrl"));
        }

        String[] oauthParams;
        int i;
        String name;
        String oauthParamName;
        String oauthParamValue;
        // Comma-separated name=value pairs, each stored as OAuthParam:name. The name runs up to
        // the first '=', so "a=b=c" stores OAuthParam:a as "b=c". An entry with no '=', or one
        // ending in '=', throws, and entries before it are already stored. An entry such as "=v"
        // passes with an empty name.
        if (!StringUtils.isEmpty(context.get("OAuthParams"))) {
            oauthParams = StringUtils.split(context.get("OAuthParams"), false, ",");

            for(i = 0; i < oauthParams.length; ++i) {
                if (oauthParams[i].indexOf("=") == -1 || oauthParams[i].indexOf("=") == oauthParams[i].length() - 1) {
                    throw ErrorFactory.create("Invalid parameter. Use the syntax paramname=value.");
                }

                oauthParamName = oauthParams[i].substring(0, oauthParams[i].indexOf("="));
                oauthParamValue = oauthParams[i].substring(oauthParams[i].indexOf("=") + 1, oauthParams[i].length());
                name = "OAuthParam:" + oauthParamName;
                props.setValue(name, oauthParamValue);
            }
        }

        if (!StringUtils.isEmpty(context.get("OAuthLaunchBrowserCmd"))) {
            props.setValue("launch_browser_cmd", context.get("OAuthLaunchBrowserCmd"));
        }

        // The grant type is copied in upper case as GrantType, except under the OAuthPassword
        // scheme, where only the PASSWORD grant set above applies.
        if (!StringUtils.isEmpty(context.get("OAuthGrantType")) && !StringUtils.equalsIgnoreCase(context.get("authscheme"), "OAuthPassword")) {
            value = context.get("OAuthGrantType").toUpperCase();
            props.setValue("GrantType", value);
        }

        if (!StringUtils.isEmpty(context.get("CallbackUrl"))) {
            props.setValue("CallbackUrl", context.get("CallbackUrl"));
        }

        if (!StringUtils.isEmpty(context.get("SortColumns"))) {
            props.setValue("sortcolumns", context.get("SortColumns"));
        }

        if (!StringUtils.isEmpty(context.get("UseEtags"))) {
            props.setValue("useetags", context.get("UseEtags"));
        }

        if (!StringUtils.isEmpty(context.get("_sapcookie"))) {
            HttpSettings.applyCookies(context.get("_sapcookie"), props);
        }

        if (!StringUtils.isEmpty(context.get("CollectionFormat"))) {
            props.setValue("collectionformat", context.get("CollectionFormat"));
        }

        if (!StringUtils.isEmpty(context.get("_odataserviceurl"))) {
            props.setValue("_odataserviceurl", context.get("_odataserviceurl"));
        }

        // One trailing slash is cut, so ".../feed/" becomes ".../feed"; that value is stored as
        // both FeedURL and DirectURL.
        if (!StringUtils.isEmpty(context.get("FeedURL"))) {
            value = context.get("FeedURL");
            if (value.endsWith("/")) {
                value = value.substring(0, value.length() - 1);
            }

            props.setValue("FeedURL", value);
            props.setValue("DirectURL", value);
        }

        // At most one logon runs, picked by the flags set from authscheme. The settings copied
        // after this block are copied whichever logon runs.
        if (useSharePointAuth) {
            if (!StringUtils.isEmpty(context.get("SharePointSTSUrl"))) {
                props.setValue("stsurl", context.get("SharePointSTSUrl"));
            }
            // A missing user or password becomes an empty string, which the cookie logon rejects
            // with an error.
            String authCookie = getSharePointCookie(context.get("User") == null ? "" : context.get("User"), context.get("Password") == null ? "" : context.get("Password"), connUrl, context, props);
            // The cookie is split at its first '=', so "a=b=c" adds cookie a with value "b=c". A
            // cookie with no '=' is not added, and usesponlineauth stays unset.
            if (!StringUtils.isEmpty(authCookie) && authCookie.indexOf('=') > -1) {
                HttpSettings.addCookie(props, authCookie.substring(0, authCookie.indexOf('=')), authCookie.substring(authCookie.indexOf('=') + 1));
                props.setValue("usesponlineauth", "true");
            }
        } else if (useSapB1Auth) {
            applySapBusinessOne(request, context, props);
        } else if (useSapBI) {
            applySapBiPlatform(request, context, props);
        }

        if (!StringUtils.isEmpty(context.get("SupportsExpand"))) {
            props.setValue("supportsexpand", context.get("SupportsExpand"));
        }

        if (!StringUtils.isEmpty(context.get("UseLowercaseForBearerToken"))) {
            props.setValue("UseLowerCaseForBearerToken", context.get("UseLowercaseForBearerToken"));
        }

        if (!StringUtils.isEmpty(context.get("UseDotNETSpaceEscape"))) {
            props.setValue("UseDotNETSpaceEscape", context.get("UseDotNETSpaceEscape"));
        }

        // Always written: "true" unless the context supplies a value.
        props.setValue("EnableAtomicBatchOperations", StringUtils.defaultIfEmpty(context.get("EnableAtomicBatchOperations"), "true"));
    }

    /**
     * The cookie comes from the first source that applies: the authcookie setting, a fresh logon
     * when the cached cookie is missing or near expiry, or the cached _persist_cookie. A fresh
     * non-empty cookie is cached together with its expiry. An empty one is returned but not
     * cached, so the next call logs on again. An empty user or password throws instead.
     */
    public static String getSharePointCookie(String user, String password, String url, RequestContext context, PropertyBag props) throws AuthException {
        if (!StringUtils.isEmpty(user) && !StringUtils.isEmpty(password)) {
            String cookie = "";
            if (!StringUtils.isEmpty(context.get("authcookie"))) {
                cookie = context.get("authcookie");
            } else if (getCookieState(context).equals("old")) {
                String domain = StringUtils.defaultIfEmpty(context.get("SharepointSSODomain"), "");
                boolean useSharepointSSO = context.getBoolean("SharepointUseSSO", false);
                cookie = SharePointOnlineAuth.getCookie(user, password, url, domain, useSharepointSSO, props, context.getLog());
                if (!StringUtils.isEmpty(cookie)) {
                    String expiry = getCookieExpiry(context) + "";
                    context.set("_persist_expires", expiry);
                    context.set("_persist_cookie", cookie);
                }
            } else {
                cookie = context.get("_persist_cookie");
            }

            return cookie;
        } else {
            throw ErrorFactory.create("A user and password must be specified to use SharePoint Online Authentication.");
        }
    }

    /**
     * Logon runs only when no token is cached and both user and password are set. The auth method
     * is first read from the logon form, and then the user, password and method are posted as XML.
     * A cached token skips logon. With no token at all, no header is added.
     */
    public static void applySapBiPlatform(Request request, RequestContext context, PropertyBag props) throws AuthException {
        if (StringUtils.isEmpty(context.get("_persist_sapbotoken")) && !StringUtils.isEmpty(context.get("User")) && !StringUtils.isEmpty(context.get("Password"))) {
            String sapBIAuthMethod = null;

            String logonUrl;
            try {
                URI uri = new URI(context.get("Url"));
                logonUrl = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort()) + "/biprws/logon/long";
            } catch (Exception e) {
                throw ErrorFactory.wrap(e);
            }

            // The service url is saved because props' url is replaced by the logon url while the
            // two logon requests run.
            String serviceUrl = props.getString("url");
            props.setValue("url", logonUrl);
            PropertyBag[] resultsBI = request.executeOperation(new SapBiLogonFormRequest(), props);
            if (resultsBI != null && resultsBI.length > 0) {
                String content = resultsBI[0].getString("content");
                // The method is the text of the first auth attr, read from the first '>' after it
                // up to the next "</".
                if (!StringUtils.isEmpty(content) && content.indexOf("<attr name=\"auth\"") > -1) {
                    String fragment = content.substring(content.indexOf("<attr name=\"auth\""));
                    sapBIAuthMethod = fragment.substring(fragment.indexOf('>') + 1, fragment.indexOf("</"));
                }
            }

            // Without an auth method, no logon post is made and no token is stored.
            if (sapBIAuthMethod != null) {
                String payload = StringUtils.format("<attrs xmlns=\"http://www.sap.com/rws/bip\">  <attr name=\"userName\" type=\"string\">{0}</attr>  <attr name=\"password\" type=\"string\">{1}</attr>  <attr name=\"auth\" type=\"string\">{2}</attr></attrs>",
                        new String[]{escapeXml(context.get("User")), escapeXml(context.get("Password")), sapBIAuthMethod});
                props.setValue("postdata", payload);
                PropertyBag[] logonResults = request.executeOperation(new SapBiLogonRequest(), props);
                if (logonResults != null && logonResults.length > 0) {
                    String rspXML = logonResults[0].getString("content");
                    // A token is stored only when the response holds a LogonToken attr; any other
                    // reply leaves the cache empty, so the next call tries again.
                    if (!StringUtils.isEmpty(rspXML) && rspXML.indexOf("<attr name=\"LogonToken\"") > -1) {
                        String tokenFragment = rspXML.substring(rspXML.indexOf("<attr name=\"LogonToken\""));
                        // The token is XML text: its entities are read back to the characters they stand for.
                        context.set("_persist_sapbotoken", unescapeXml(tokenFragment.substring(tokenFragment.indexOf(">") + 1, tokenFragment.indexOf("</"))));
                    }
                }
            }

            // The logon body is removed and the service url put back whether or not logon
            // succeeded, so later requests do not reuse the logon url or body.
            props.remove("postdata");
            if (serviceUrl != null) {
                props.setValue("url", serviceUrl);
            } else {
                props.remove("url");
            }
        }

        if (!StringUtils.isEmpty(context.get("_persist_sapbotoken"))) {
            props.setNamed("header:name", "X-SAP-LogonToken");
            props.setNamed("header:value", context.get("_persist_sapbotoken"));
        }

    }

    // The text of XML character data: the five predefined entities read back, "&amp;" last.
    private static String unescapeXml(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    // Escapes text placed inside an XML element.
    private static String escapeXml(String text) {
        // "&" is replaced first, so the ampersands of entities added after it are not escaped a
        // second time.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * The company DB comes from SAPCompanyDB, else from CompanyDB. The returned cookie text is
     * split on CRLF, and each line is split at its first '=' into a name and a value, so "s=abc"
     * adds cookie s with value abc.
     */
    public static void applySapBusinessOne(Request request, RequestContext context, PropertyBag props) throws AuthException {
        String db = !StringUtils.isEmpty(context.get("SAPCompanyDB")) ? context.get("SAPCompanyDB") : context.get("CompanyDB");
        String cookie = getSapBusinessOneCookie(context.get("User") == null ? "" : context.get("User"), context.get("Password") == null ? "" : context.get("Password"), db, context, props, request);
        String[] cookies = StringUtils.split(cookie, true, "\r\n");

        for(int i = 0; i < cookies.length; ++i) {
            HttpSettings.addCookie(props, cookies[i].substring(0, cookies[i].indexOf('=')), cookies[i].substring(cookies[i].indexOf('=') + 1));
        }

    }

    /**
     * The source order is the same as for the other cookie logon: the authcookie setting, a fresh
     * login, or the cached _persist_cookie. Before a fresh login, a logout request is sent if any
     * cookie was cached. The login's cookies are cached only when non-empty, and null is returned
     * when the login gives none. User, password and company DB must all be non-empty, or the call
     * throws.
     */
    public static String getSapBusinessOneCookie(String user, String password, String sapCompanyDB, RequestContext context, PropertyBag props, Request request) throws AuthException {
        String SAPCookie = null;
        if (!StringUtils.isEmpty(user) && !StringUtils.isEmpty(password) && !StringUtils.isEmpty(sapCompanyDB)) {
            if (!StringUtils.isEmpty(context.get("authcookie"))) {
                SAPCookie = context.get("authcookie");
            } else if (getCookieState(context).equals("old")) {
                if (context.get("_persist_cookie") != null) {
                    request.executeOperation(new SapB1LogoutRequest(), props);
                }

                props.setValue("companydb", sapCompanyDB);
                PropertyBag[] results = request.executeOperation(new SapB1LoginRequest(), props);
                if (results.length > 0 && results[0].getString("cookies") != null) {
                    SAPCookie = results[0].getString("cookies");
                }

                if (!StringUtils.isEmpty(SAPCookie)) {
                    String expiry = getCookieExpiry(context) + "";
                    context.set("_persist_expires", expiry);
                    context.set("_persist_cookie", SAPCookie);
                }
            } else {
                SAPCookie = context.get("_persist_cookie");
            }

            return SAPCookie;
        } else {
            throw ErrorFactory.create(new ErrorBuilder(327683, "A user, password, and SAP company must be spedified to connect to SAP Business One."));
        }
    }

    /**
     * Lifetime in minutes: 1440 by default, and 30 when the context authscheme is SAPBUSINESSONE
     * in any case.
     */
    public static int getCookieLifetime(RequestContext context) {
        int CookieLifetime = 1440;
        if (StringUtils.equalsIgnoreCase("SAPBUSINESSONE", context.get("authscheme"))) {
            CookieLifetime = 30;
        }

        return CookieLifetime;
    }

    /**
     * Expiry is counted in minutes since the epoch: now plus the lifetime, where a non-empty
     * SPCookie setting replaces the lifetime. At minute 28,000,000 with 1440, the expiry is
     * 28,001,440.
     */
    public static long getCookieExpiry(RequestContext context) throws AuthException {
        int CookieLifetime = getCookieLifetime(context);
        if (!StringUtils.isEmpty(context.get("SPCookie"))) {
            CookieLifetime = context.getInt("SPCookie", CookieLifetime);
        }

        Date dt = new Date();
        long now = dt.getTime() / 1000L / 60L;
        return now + CookieLifetime;
    }

    /**
     * A cached cookie is "new" only while more than 30 minutes remain. With expiry 1000 and now
     * 970, exactly 30 remain, so it is "old" and a fresh logon runs. A missing expiry or cookie
     * also gives "old".
     */
    public static String getCookieState(RequestContext context) throws AuthException {
        Date dt = new Date();
        String state;
        if (!StringUtils.isEmpty(context.get("_persist_expires")) && !StringUtils.isEmpty(context.get("_persist_cookie"))) {
            long expires = Long.parseLong(context.get("_persist_expires"));
            long now = dt.getTime() / 1000L / 60L;
            if (expires - now > 30L) {
                state = "new";
            } else {
                state = "old";
            }
        } else {
            state = "old";
        }

        return state;
    }

    /**
     * "All" turns the check on and "Off" turns it off, both in any case. Any other value is on
     * only if it contains "aggregate" in any case, so "Aggregate,Filter" is on.
     */
    private static boolean parseApplyTransformations(String applyTransformations) {
        if (StringUtils.equalsIgnoreCase(applyTransformations, "All")) {
            return true;
        } else if (StringUtils.equalsIgnoreCase(applyTransformations, "Off")) {
            return false;
        } else {
            return applyTransformations.toLowerCase().contains("aggregate");
        }
    }

    /**
     * An ApplyTransformations setting decides when set. Otherwise the query analyzer checks the
     * text, using HTTPTestFile in place of sql when that setting is non-empty.
     */
    public static boolean shouldApplyToExpression(ConnectionProps connProps, String sql) {
        String applyTransformations = connProps.get("ApplyTransformations");
        if (!StringUtils.isEmpty(applyTransformations)) {
            return parseApplyTransformations(applyTransformations);
        } else {
            return !StringUtils.isEmpty(connProps.get("HTTPTestFile")) ? QueryAnalyzer.checkExpression(connProps.get("HTTPTestFile")) : QueryAnalyzer.checkExpression(sql);
        }
    }

    /**
     * The same rule as shouldApplyToExpression, with the selection check.
     */
    public static boolean shouldApplyToSelection(ConnectionProps connProps, String sql) {
        String applyTransformations = connProps.get("ApplyTransformations");
        if (!StringUtils.isEmpty(applyTransformations)) {
            return parseApplyTransformations(applyTransformations);
        } else {
            return !StringUtils.isEmpty(connProps.get("HTTPTestFile")) ? QueryAnalyzer.checkSelection(connProps.get("HTTPTestFile")) : QueryAnalyzer.checkSelection(sql);
        }
    }

    /**
     * The same rule as shouldApplyToExpression, with the transformation check.
     */
    public static boolean shouldApplyToTransformation(ConnectionProps connProps, String sql) {
        String applyTransformations = connProps.get("ApplyTransformations");
        if (!StringUtils.isEmpty(applyTransformations)) {
            return parseApplyTransformations(applyTransformations);
        } else {
            return !StringUtils.isEmpty(connProps.get("HTTPTestFile")) ? QueryAnalyzer.checkTransformation(connProps.get("HTTPTestFile")) : QueryAnalyzer.checkTransformation(sql);
        }
    }

    /**
     * A non-empty AggregationFormulas list replaces the defaults. Otherwise the shared
     * DEFAULT_AGGREGATIONS array itself is returned, not a copy.
     */
    public static String[] getAggregationFormulas(ConnectionProps connProps) {
        return !StringUtils.isEmpty(connProps.get("AggregationFormulas")) ? StringUtils.splitList(connProps.get("AggregationFormulas"), true) : DEFAULT_AGGREGATIONS;
    }
}
