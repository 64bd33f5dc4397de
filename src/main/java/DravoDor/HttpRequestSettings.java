package DravoDor;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/** Read and validate the configuration properties related to Http(s). */
public class HttpRequestSettings
{
    /**
     * Holds "Name=value" strings, compared by hasInternalConfig ignoring case.
     */
    private List<String> internalConfigs = new ArrayList<String>(); // The internal configs
    private ArrayList<String> sensitiveUrlParams = new ArrayList<String>(); // List of sensitive url parameters
    private ArrayList<String> sensitiveResponseAttributes = new ArrayList<String>(); // List of sensitive Json or
                                                                                     // Json-in-Xml response attributes
    private ArrayList<String> sensitiveRequestHeaders = new ArrayList<String>(); // List of sensitive request headers
    private ArrayList<String> sensitiveResponseHeaders = new ArrayList<String>(); // List of sensitive response headers
    private ArrayList<String> sensitiveCookies = new ArrayList<String>(); // List of sensitive cookies
    private InputStream inputStream = null; // Input stream for the data we're sending
    private OutputStream outputStream = null; // Output stream for the data received on the request
    private Hashtable headers = new Hashtable(); // The HTTP Headers
    private Hashtable<String, String> parameters = new Hashtable<String, String>(); // The HTTP parameters
    private Hashtable<String, String> cookies = new Hashtable<String, String>(); // The cookies sent
    private java.security.KeyStore trustStore = null; // The server certificates trusted, or null
    private Hashtable<String, String> binaryContentTypes = new Hashtable<String, String>(); // The HTTP Binary Content
                                                                                                // Types
    private Logger listener; // The handler to write request and response messages to
    private CookieHandler cookieHandler; // The handler to process cookies
    private String accept = null; // The acceptable response types
    private String authorization = null; // The authorization header
    private String authScheme = null; // The authentication scheme to negotiate (Basic, NTLM, ...)
    private String charset = "utf-8"; // The character set to use for the request
    private String contentEncoding = null; // The acceptable Content-Encoding types (compression)
    private String connectionPoolKey = null; // The app/connection key used for connection pooling
    private String connectionId = null; // Identifier for the connection
    private String userQueryId = null; // Identifier used to match logs against user queries
    private String contentType = "application/x-www-form-urlencoded"; // The content-type of the request
    private String httpVersion = null; // Used HTTP version ("1.0", "1.1" or "2.0")
    private String ifModifiedSince = null; // The If-Modified-Since header
    private String kerberosSpn = null; // The Kerberos SPN used with Kerberos authentication
    private String kerberosRealm = null; // The Kerberos Realm used with Kerberos authentication
    private String kerberosKdc = null; // The Kerberos KDC used with Kerberos authentication
    private String kerberosServiceRealm = null; // The Kerberos Realm used for service authentication
    private String kerberosServiceKdc = null; // The Kerberos KDC used for service authentication
    private String kerberosToken = null; // The Kerberos (GSSAPI) token used with Kerberos authentication
    private String kerberosTicketCache = null; // The Kerberos Ticket Cache used with Kerberos authentication
    private String kerberosKeytabFile = null; // The Kerberos Keytab File
    private String kerberosEncryptionTypes = null; // The Kerberos encryption types
    private boolean kerberosUseTcp = true; // Whether Kerberos should use TCP
    private boolean ignoreRedirectErrors = false; // Whether we should ignore redirect status codes
    private String localHost = null; // The local address to bind to (source IP)
    private String localFile = null; // The name of the file to be downloaded
    private String password = null; // Password for the HTTP connection
    private String referer = null; // The Referer header
    private String sslCert = null; // A trusted intermediate certificate for client-side SSL requests
    private String sslClientCert = null; // The client certificate for HTTP connections
    private String sslClientCertPassword = null; // The password for the client certificate
    private String sslClientCertSubject = null; // The subject of the client certificate
    private String sslClientCertType = null; // The type of the client certificate
    /**
     * -1 until a redirect count is set.
     */
    private int redirectCount = -1; // The redirect count
    /**
     * Left alone by configure when already set.
     */
    protected String targetUrl = null; // The URL of the request
    private boolean inputStreamSet = false; // Whether an input stream was set for the request
    private String method = "POST"; // The HTTP method
    private String user = null; // The user for the HTTP connection
    private String userAgent = null; // The User-Agent header
    /**
     * Starts at one redirect, matching a followredirects value of True.
     */
    private int followRedirectsLimit = 1; // The number of redirects to follow
    private boolean keepAlive = true; // Whether HTTP keep-alive is used
    private boolean autoDecompress = true; // Whether responses are decompressed automatically
    private int timeout = 60; // The number of seconds before the request times out
    private int maxAttempts = -1; // The maximum number of attempts
    /**
     * 100 * 1024 = 102400 bytes.
     */
    private int transferDataLimit = 100 * 1024; // buffer size (100Kb) used to stream data
    /**
     * 256 * 1024 = 262144 bytes.
     */
    private int httpInBufferSize = 256 * 1024; // buffer size (256Kb) used to read response
    private boolean encodingSensitivePostData = false; // Encodes key=value pairs as well when creating POST data for
                                                       // application/x-www-form-urlencoded messages
    private boolean encodingSensitiveAttributes = false; // Encodes key=value pairs as well for attributes
    private boolean hidingRequest = false; // Whether the logging implementation should attempt to hide the request. The
                                           // actual behavior is implementation dependent.
    private boolean hidingResponse = false; // Whether the logging implementation should attempt to hide the response.
                                            // The actual behavior is implementation dependent.
    private boolean useNtlmV1 = false; // Explicitly enables the use of NTLMv1
    private boolean allowGetWithPostData = false; // Whether to allow data to be posted as part of the querystring when
                                                     // a request uses the GET HTTP verb.
    private boolean enableRequestMetrics; // When enabled each HTTP request's start and complete times are recorded to
                                             // the [var]logfile[/var]

    private String logFile = null; // The name of the log file ; if non-blank requests will be logged
    private int verbosity = -1; // The log verbosity level
    private String httpTestFile = null; // default dummy response file
    private boolean httpTestFileIsByteData = false; // If true, httpTestFile contains bytes
    private TestFileGenerator generatedTestFile = null; // Uses a (randomly) generated file for test purposes

    private String errorMessageEncoding = null; // The default encoding for the error page response
    private Vector<String> errorCodePaths = new Vector<String>(); // A list of paths to attempt to find the error code
    private Vector<String> errorMessagePaths = new Vector<String>(); // A list of paths to attempt to find the error
                                                                     // message
    private Vector<ErrorRetryRule> errorRetryRules = new Vector<ErrorRetryRule>(); // A list of paths and values that
                                                                                   // trigger retry
    private String[] platformErrors = new String[0]; // A list of platform errors that trigger retry
    private boolean retryOnCommonError = true;

    // used by platform for retries
    private int[] retryStatusCodes = new int[0]; // status codes that should be retried
    private int[] keyNotFoundStatusCodes = new int[0]; // status codes that should not be retried

    private String proxyServer = null; // The proxy server used for the request
    /**
     * Kept as text, not a boolean, and overwritten as is by configure.
     */
    private String proxyAuto = "false"; // Determines if auto proxy configuration is enabled
    private int proxyPort = -1; // The proxy port used for the request
    private String proxyUser = null; // The user for proxy auth
    private String proxyPassword = null; // The password for proxy auth
    private String proxyAuthScheme = null; // The authentication scheme for the proxy
    private String proxyAuthToken = null; // Authentication token for the proxy
    private String proxySslType = "auto"; // The type of SSL connection to the proxy
    private String proxyExceptions = null; // List of proxy exception domains

    private String firewallPassword = null; // The firewall password
    private int firewallPort = 0; // The firewall port
    
    private String firewallServer = null; // The firewall Server
    private String firewallType = null; // The firewall Type
    private String firewallUser = null; // The firewall User

    private PlatformContext platformContext = null;

    /**
     * Constructor that takes a property bag, a logger and a platform context as parameters.
     */
    public HttpRequestSettings(PropertyBag httpRequestProperties, Logger listener, PlatformContext platformContext)
            throws AuthException
    {
        configure(httpRequestProperties, listener, platformContext);
    }

    /**
     * Constructor that takes a property bag and a logger as parameters.
     */
    public HttpRequestSettings(PropertyBag httpRequestProperties, Logger listener) throws AuthException
    {
        // Same as the three-argument constructor with no platform context.
        configure(httpRequestProperties, listener, null);
    }

    /**
     * Default constructor.
     */
    public HttpRequestSettings()
    {
    }

    /**
     * Configure the request without a platform context.
     */
    public void configureDefault(PropertyBag httpRequestProperties, Logger listener) throws AuthException
    {
        // Same as configure with a null platform context.
        configure(httpRequestProperties, listener, null);
    }

    /**
     * Configuration of the HttpRequest using the supplied property bags.
     */
    public void configure(PropertyBag bag, Logger listener, PlatformContext context) throws AuthException
    {
        // Steps run in a fixed order that later steps rely on: applyAuthSettings must run before
        // applyLoggingSettings, because the Basic-scheme check there reads authScheme. Any
        // exception, including an AuthException thrown by a setter, is passed through
        // ErrorFactory.wrap before it leaves.
        try
        {
            // Keep-alive defaults to on when the key is missing or unparsable.
            keepAlive = StringUtils.toBoolean(bag.getString("usehttpkeepalive"), true);
            // The URL is taken from the bag only when none is set yet, so a target URL set before
            // configure is kept. An empty value leaves the field unchanged.
            if (this.targetUrl == null)
            {
                String url = readUrl(bag);
                if (url != null && url.length() > 0)
                {
                    setTargetUrl(url);
                }
            }
            // Copied as is, so a missing key clears any key set earlier.
            this.connectionPoolKey = bag.getString("connectionpoolkey");
            setUserAgent(bag.getString("useragent"));

            // Parse Headers
            applyHeaders(bag);

            // Parse content settings
            applyContentSettings(bag);

            // set Authorization properties
            applyAuthSettings(bag);

            // Parse logging
            setListener(listener);

            // Parse logging on top of bag inputs
            applyLoggingSettings(bag);

            // Set Request service properties
            applyRequestSettings(bag);

            // Validate timeout value specified in Request Service Properties
            this.setTimeout(StringUtils.toInt(bag.getString("timeout"), this.timeout));

            // Set Proxy parameters
            applyProxySettings(bag);

            // Set Firewall parameters
            applyFirewallSettings(bag);

            // System-relevant configuration
            applyInternalConfig(bag);

            // Set last and unconditionally, so the two-argument paths store null here.
            setPlatformContext(context);
        }
        catch (Exception e)
        {
            throw ErrorFactory.wrap(e);
        }
    }

    private void applyHeaders(PropertyBag bag) throws AuthException
    {
        if (bag.getInt("header:name") > 0)
        {
            // Names and values are paired by index, so only the shorter list is used: 3 names with
            // 2 values give 2 headers. A repeated name keeps the value given last.
            int count = Math.min(bag.getInt("header:name"), bag.getInt("header:value"));
            for (int i = 0; i < count; i++)
            {
                this.setHeader(bag.getStringAt("header:name", i), bag.getStringAt("header:value", i));
            }
        }

        // Search for max counts here for both name and value to ensure that we inspect
        // all of them; a cookie without a value is sent empty
        int max = Math.max(bag.getInt("cookiename"), bag.getInt("cookievalue"));
        for (int i = 0; i < max; i++)
        {
            this.addCookie(bag.getStringAt("cookiename", i), StringUtils.defaultIfNull(bag.getStringAt("cookievalue", i), ""));
        }
    }

    private void applyContentSettings(PropertyBag bag) throws AuthException
    {
        // parse ssl cert configs before any https may be called
        setSslCert(bag.getString("sslcert"));
        setLocalHost(bag.getString("localhost"));
        setSslClientCert(bag.getString("SSLClientCert"));
        setSslClientCertPassword(bag.getString("SSLClientCertPassword"));
        // An empty or missing subject becomes "*".
        setSslClientCertSubject((StringUtils.isNullOrEmpty(bag.getString("SSLClientCertSubject"))) ? "*" : bag.getString("SSLClientCertSubject"));
        setSslClientCertType(bag.getString("SSLClientCertType"));
        try
        {
            // The trust store is created after the certificate settings above are stored; null
            // when sslcert names none. Any failure is rethrown with the localized trust store
            // message.
            setTrustStore(TrustStoreFactory.create(bag));
        }
        catch (Exception e)
        {
            throw ErrorFactory.wrapWithMessage(e,
                    ErrorFactory.localize("Could not initialize platform trust store. Error: {0}",
                            new Object[] { StringUtils.getMessage(e) }));
        }

        // Only a non-empty value replaces the default form-urlencoded content type.
        if (!StringUtils.isNullOrEmpty(bag.getString("contenttype")))
        {
            setContentType(bag.getString("contenttype"));
        }
        setHttpVersion(bag.getString("httpversion"));
        // The current 100 KB value is passed as the fallback for a missing or unparsable value.
        setTransferDataLimitFromString(bag.getString("TransferDataLimit"));
        setIfModifiedSince(bag.getString("ifmodifiedsince"));
        // followredirects accepts True, False or a count: True gives 1, False gives 0, and "5"
        // gives 5.
        setFollowRedirectsLimit(parseRedirectLimit(bag.getString("followredirects")));
        setAccept(bag.getString("accept"));
        setReferer(bag.getString("referer"));
        setLocalFile(bag.getString("localfile"));
        setContentEncoding(bag.getString("contentencoding"));
        // The current 256 KB buffer size is the fallback.
        setHttpInBufferSize(StringUtils.toInt(bag.getString("HttpInBufferSize"), this.httpInBufferSize));
        setAllowGetWithPostData(StringUtils.toBoolean(bag.getString("AllowGETwithPostData"), this.allowGetWithPostData));

        // MIME types that are treated as binary
        String[] binaryContentTypes = { "application/x-protobuf", "application/grpc",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.document",
                "application/vnd.openxmlformats-officedocument.presentationml.document", "application/octet-stream",
                "application/x-thrift", "application/zip", "application/x-zip-compressed", "application/x-gzip",
                "application/x-tar" };
        setEnableRequestMetrics(StringUtils.toBoolean(bag.getString("EnableHttpRequestMetrics"), false));
        for (String binaryType : binaryContentTypes)
        {
            this.addBinaryContentType(binaryType);
        }
    }

    private void applyAuthSettings(PropertyBag bag) throws AuthException
    {
        setUser(bag.getString("user"));
        setPassword(bag.getString("password"));
        setAuthScheme(bag.getString("authscheme"));
        setUseNtlmV1(StringUtils.toBoolean(bag.getString("usentlmv1"), false));
        // With a test file the "authentication" value is ignored and a Basic header is built from
        // user and password. For example, user "a" and password "b" encode "a:b".
        if (!StringUtils.isNullOrEmpty(bag.getString("__httptestfile")))
        {
            // When a test file is used, the authorization is built as Basic from user and password
            setAuthorization("Basic " + StringUtils.base64Encode(bag.getString("user") + ":" + bag.getString("password")));
        }
        else
        {
            setAuthorization(bag.getString("authentication"));
        }
        setKerberosSpn(bag.getString("kerberosspn"));
        setKerberosRealm(bag.getString("kerberosrealm"));
        setKerberosKdc(bag.getString("kerberoskdc"));
        setKerberosServiceRealm(bag.getString("kerberosservicerealm"));
        setKerberosServiceKdc(bag.getString("kerberosservicekdc"));
        setKerberosToken(bag.getString("kerberostoken"));
        setKerberosTicketCache(bag.getString("kerberosTicketCache"));
        setKerberosKeytabFile(bag.getString("kerberosKeytabFile"));
        setKerberosEncryptionTypes(bag.getString("kerberosEncryptionTypes"));

        // A missing or unparsable value keeps Kerberos on TCP.
        setKerberosUseTcp(StringUtils.toBoolean(bag.getString("kerberosUseTCP"), true));
    }

    private void applyLoggingSettings(PropertyBag bag) throws AuthException
    {
        // Only parse logging information if verbosity is specified in bag inputs
        if (!StringUtils.isNullOrEmpty(bag.getString("verbosity")))
        {
            setLogFile(bag.getString("logfile"));
            setVerbosity(bag.getString("verbosity"));

            setHidingRequest(StringUtils.toBoolean(bag.getString("hidingrequest"), false));
            setHidingResponse(StringUtils.toBoolean(bag.getString("hidingresponse"), false));
            setConnectionId(bag.getString("connectionid"));
            setUserQueryId(bag.getString("userqueryid"));

            String sensitiveUrlParams = bag.getString("sensitiveurlparams");
            if (!StringUtils.isNullOrEmpty(sensitiveUrlParams))
            {
                setSensitiveUrlParams(sensitiveUrlParams);
                // Authorization is added only when the scheme is Basic and a non-empty
                // sensitiveurlparams value was given. It is appended after setSensitiveUrlParams
                // because that call replaces the whole list and would drop it. authScheme is
                // already set here only because applyAuthSettings ran earlier in configure.
                if (this.authScheme != null && StringUtils.equalsIgnoreCase(this.authScheme, "basic"))
                {
                    this.sensitiveUrlParams.add("Authorization"); // for basic authentication the authorization header
                                                                  // contains the Base-64 encoded credentials
                }
            }

            String sensitiveResponseAttributes = bag.getString("sensitiveresponseattributes");
            if (!StringUtils.isNullOrEmpty(sensitiveResponseAttributes))
            {
                setSensitiveResponseAttributes(sensitiveResponseAttributes);
            }
        }
    }

    private void applyRequestSettings(PropertyBag bag) throws AuthException
    {
        // The opened file is the request body. Nothing in this class closes it.
        if (!StringUtils.isNullOrEmpty(bag.getString("attachfile")))
        {
            setInputFile(bag.getString("attachfile"));
        }

        if (!StringUtils.isNullOrEmpty(bag.getString("charset")))
        {
            setCharset(bag.getString("charset"));
        }

        // parse all the error retry related variables
        if (!StringUtils.isNullOrEmpty(bag.getString("retryoncommonerror")))
        {
            setRetryOnCommonError(StringUtils.toBoolean(bag.getString("retryoncommonerror"), true));
        }
        if (!StringUtils.isNullOrEmpty(bag.getString("platformerrors")))
        {
            // The split entries are copied into a fresh array, so the previous platform errors are
            // replaced, not extended.
            String[] temp = StringUtils.splitList(bag.getString("platformerrors"), true);
            this.platformErrors = new String[temp.length];
            for (int i = 0; i < this.platformErrors.length; i++)
            {
                this.platformErrors[i] = temp[i];
            }
        }
        applyErrorRetrySettings(bag);

        if (!StringUtils.isNullOrEmpty(bag.getString("encodingsensitiveattributes")))
        {
            setEncodingSensitiveAttributes(StringUtils.toBoolean(bag.getString("encodingsensitiveattributes"), false));
        }

        if (!StringUtils.isNullOrEmpty(bag.getString("encodingsensitivepostdata")))
        {
            setEncodingSensitivePostData(StringUtils.toBoolean(bag.getString("encodingsensitivepostdata"), false));
        }

        // Internal Test properties
        // If the test property is in the bag, use it, even if it is null.
        this.httpTestFile = bag.getString("__httptestfile");
        // The current flag is passed as the fallback for a missing or unparsable value.
        httpTestFileIsByteData = StringUtils.toBoolean(bag.getString("__httpTestFileIsByteData"), httpTestFileIsByteData);

        String generateTestFile = bag.getString("__genhttptestfile");
        String generateTestFileParams = bag.getString("__genhttptestfileparams");
        String generateTestFileStreamDir = bag.getString("__genhttptestfilestreamdir");
        // A generator is built only when a name is given. The stream directory and parameters may
        // be null.
        if (!StringUtils.isNullOrEmpty(generateTestFile))
        {
            this.generatedTestFile = TestFileGenerator.create(generateTestFile, generateTestFileStreamDir,
                    generateTestFileParams);
        }
    }

    private void applyProxySettings(PropertyBag bag) throws AuthException
    {
        setProxyServer(bag.getString("proxy_server"));
        // proxy_auto is copied as is, so a missing key replaces the "false" default with null.
        this.proxyAuto = bag.getString("proxy_auto");
        // A missing port becomes 0 here, although the field starts at -1.
        this.proxyPort = StringUtils.toInt(bag.getString("proxy_port"), 0);
        this.proxyUser = bag.getString("proxy_user");
        this.proxyPassword = bag.getString("proxy_password");

        // choose the proxy ssl strategy, either the value from the config or auto
        if (bag.getString("proxy_ssltype") != null)
        {
            this.proxySslType = bag.getString("proxy_ssltype");
        }
        this.proxyAuthToken = bag.getString("proxy_authtoken");
        this.proxyAuthScheme = bag.getString("proxy_authscheme");
        this.proxyExceptions = bag.getString("proxy_exceptions");
    }

    private void applyFirewallSettings(PropertyBag bag) throws AuthException
    {
        this.firewallServer = bag.getString("firewall_server");
        // A missing port becomes 0.
        this.firewallPort = StringUtils.toInt(bag.getString("firewall_port"), 0);
        this.firewallUser = bag.getString("firewall_user");
        this.firewallPassword = bag.getString("firewall_password");
        // A missing type becomes an empty string, never null.
        this.firewallType = StringUtils.defaultIfNull(bag.getString("firewall_type"), "");
    }
    
    private void applyInternalConfig(PropertyBag bag) throws AuthException
    {
        // system relevant configuration
        if (bag.getInt("internalconfig") > 0)
        {
            int count = bag.getInt("internalconfig");
            for (int i = 0; i < count; i++)
            {
                this.addInternalConfig(bag.getStringAt("internalconfig", i));
            }
        }
        String recordToFile = bag.getString("recordtofile");
        if (!StringUtils.isNullOrEmpty(recordToFile))
        {
            // The path is wrapped in double quotes, e.g. recordtofile C:\logs\r.txt becomes
            // RecordToFile="C:\logs\r.txt".
            this.addInternalConfig("RecordToFile=\"" + recordToFile + "\"");
        }

        // apply platform specific configuration
        if (StringUtils.toBoolean(bag.getString("UseInternalSecurityAPI"), false))
        {
            this.addInternalConfig("UseInternalSecurityAPI=true");
        }
        else if (StringUtils.toBoolean(bag.getString("UseManagedSecurityAPI"), false))
        {
            this.addInternalConfig("UseManagedSecurityAPI=true");
        }

        if (StringUtils.toBoolean(bag.getString("UsePlatformHTTP"), false))
        {
            this.addInternalConfig("UsePlatformHTTPClient=true");
        }

        if (!StringUtils.isNullOrEmpty(bag.getString("SSLEnabledProtocols")))
        {
            this.addInternalConfig("SSLEnabledProtocols=" + bag.getString("SSLEnabledProtocols"));
        }
        if (StringUtils.toBoolean(bag.getString("PreAuthenticate"), false))
        {
            this.addInternalConfig("PreAuthenticate=true");
        }
        // Added only when the key is given. The value is normalised to true or false, and
        // unparsable text becomes true.
        if (!StringUtils.isNullOrEmpty(bag.getString("PostDataAfterNegotiate")))
        {
            this.addInternalConfig(
                    "PostDataAfterNegotiate=" + StringUtils.toBoolean(bag.getString("PostDataAfterNegotiate"), true));
        }
        // Defaults to true
        this.addInternalConfig("AlwaysFireStartTransfer=" + StringUtils.toBoolean(bag.getString("AlwaysFireStartTransfer"), true));

    }

    private void setPlatformContext(PlatformContext context)
    {
        this.platformContext = context;
    }

    /** @return The acceptable response types */
    public String getAccept()
    {
        return this.accept;
    }

    /** Set the acceptable response types. */
    public void setAccept(String accept)
    {
        this.accept = accept;
    }

    /** The input stream used for connection */
    public InputStream getInputStream()
    {
        return inputStream;
    }

    /** Set input file, a file on disk */
    public void setInputFile(String inFile) throws AuthException
    {
        try
        {
            // Any failure to open the file, such as a missing path, is reported as "Unable to open
            // the file." with the cause wrapped.
            this.setInputStream(new FileInputStream(inFile));
        }
        catch (Exception e)
        {
            throw ErrorFactory.wrapWithMessage(e, ErrorFactory.localize("Unable to open the file."));
        }
    }

    /** Set the input stream for the request */
    public void setInputStream(InputStream stream) throws AuthException
    {
        // A null stream is ignored, keeping the previous stream and flag. Once set, inputStreamSet
        // stays true until setInputStreamSet(false).
        if (stream != null)
        {
            inputStream = stream;
            inputStreamSet = true;
        }
    }

    /** @return The authentication scheme */
    public String getAuthScheme()
    {
        return this.authScheme;
    }

    /** Set the authentication scheme to use for the request */
    public void setAuthScheme(String scheme)
    {
        this.authScheme = scheme;
    }

    /** @return The authorization header */
    public String getAuthorization()
    {
        return this.authorization;
    }

    /** Set the authorization header */
    public void setAuthorization(String auth)
    {
        this.authorization = auth;
    }

    /** @return The character set */
    public String getCharset()
    {
        return this.charset;
    }

    /** Set the character set */
    public void setCharset(String charset)
    {
        this.charset = charset;
    }

    /** The parameters that need to be appended to the url */
    public Hashtable<String, String> getParameters()
    {
        return this.parameters;
    }

    /** Adding a parameter to the list of parameters for the url */
    public void addParameter(String key, String value)
    {
        // A repeated key replaces the earlier value, and Hashtable rejects null keys and values.
        this.parameters.put(key, value);
    }

    /** The cookies sent with the request, by name */
    public Hashtable<String, String> getCookies()
    {
        return this.cookies;
    }

    /** Add a cookie to send; a repeated name replaces the earlier value */
    public void addCookie(String name, String value)
    {
        this.cookies.put(name, value);
    }

    /** The server certificates the request trusts, or null for the platform's */
    public java.security.KeyStore getTrustStore()
    {
        return this.trustStore;
    }

    public void setTrustStore(java.security.KeyStore trustStore)
    {
        this.trustStore = trustStore;
    }

    /** Add a binary Content Type To Collect */
    public void addBinaryContentType(String contentType)
    {
        // Keys are lowercased so that the lowercased lookup in isTextContentType matches. A null
        // type fails on toLowerCase.
        binaryContentTypes.put(contentType.toLowerCase(), "binary");
    }

    /**
     * Check if the content type is text.
     */
    public boolean isTextContentType(String contentTypeHeader)
    {
        // A missing Content-Type header is treated as text.
        if (StringUtils.isNullOrEmpty(contentTypeHeader))
        {
            return true;
        }

        // Only media types registered as binary are treated as non-text.
        // Parameters such as the charset follow the media type after a semicolon,
        // e.g. text/html; charset=utf-8
        String[] mediaType = StringUtils.split(contentTypeHeader.toLowerCase(), true, ";");
        // A registered type yields true only when it is mapped to "text". addBinaryContentType
        // always maps to "binary", so every type registered through it yields false. Unregistered
        // types yield true.
        if (binaryContentTypes.containsKey(mediaType[0]))
        {
            return binaryContentTypes.get(mediaType[0]).equals("text");
        }
        return true;
    }

    /** The internal configurations to apply to the request */
    public List<String> getInternalConfigs()
    {
        return this.internalConfigs;
    }

    /** Adding an internal configuration to the request object */
    public void addInternalConfig(String config)
    {
        // Entries are kept in insertion order, and duplicates are allowed.
        this.internalConfigs.add(config);
    }

    /** Return whether there is a Internal configuration contains Security in api name */
    public boolean hasSecurityApiConfig()
    {
        // Matches whole entries ignoring case, so "usemanagedsecurityapi=TRUE" counts but
        // "UseManagedSecurityAPI" alone does not.
        for (String internalConfig : this.internalConfigs)
        {
            if (StringUtils.equalsIgnoreCase(internalConfig, "UseInternalSecurityAPI=true"))
            {
                return true;
            }
            if (StringUtils.equalsIgnoreCase(internalConfig, "UseManagedSecurityAPI=true"))
            {
                return true;
            }
        }
        return false;
    }

    /** Return whether there is the given Internal configuration */
    public boolean hasInternalConfig(String config)
    {
        for (String internalConfig : this.internalConfigs)
        {
            // The comparison is on the whole "Name=value" string ignoring case, not on the name
            // alone.
            if (StringUtils.equalsIgnoreCase(internalConfig, config))
            {
                return true;
            }
        }
        return false;
    }

    /** Connection ID. */
    public String getConnectionId()
    {
        return connectionId;

    }

    public void setConnectionId(String id)
    {
        this.connectionId = id;
    }

    /** User-defined QueryID. Used to associate an HTTP request with a user query */
    public String getUserQueryId()
    {
        return userQueryId;
    }

    public void setUserQueryId(String id)
    {
        this.userQueryId = id;
    }

    /** The key used for connection pooling */
    public String getConnectionPoolKey()
    {
        return this.connectionPoolKey;
    }

    /** Set the application/connection key for connection pooling */
    public void setConnectionPoolKey(String connectionPoolKey)
    {
        this.connectionPoolKey = connectionPoolKey;
    }

    /** The acceptable content encoding */
    public String getContentEncoding()
    {
        return this.contentEncoding;
    }

    /** Set the acceptable content encoding */
    public void setContentEncoding(String encoding)
    {
        this.contentEncoding = encoding;
    }

    /** The content type of the request */
    public String getContentType()
    {
        return this.contentType;
    }

    /** Set the content type for the request */
    public void setContentType(String type)
    {
        this.contentType = type;
    }

    /** get the HTTP Method */
    public String getHttpMethod()
    {
        return this.method;
    }

    /** Whether parameter data for POST request should encode key as well */
    public boolean isEncodingSensitivePostData()
    {
        return encodingSensitivePostData;
    }

    /** Sets whether parameter data for POST request should encode key as well */
    public void setEncodingSensitivePostData(boolean encodingSensitivePostData)
    {
        this.encodingSensitivePostData = encodingSensitivePostData;
    }

    /** Sets whether parameter data for attributes should encode key as well */
    public void setEncodingSensitiveAttributes(boolean encodingSensitiveAttributes)
    {
        this.encodingSensitiveAttributes = encodingSensitiveAttributes;

    }

    /** Whether parameter data for attributes should encode key as well */
    public boolean isEncodingSensitiveAttributes()
    {
        return encodingSensitiveAttributes;
    }

    /** Apply the parameters that are used to control request retry */
    public void applyErrorRetrySettings(PropertyBag bag) throws AuthException
    {
        // handle the standard http status retry codes
        if (!StringUtils.isNullOrEmpty(bag.getString("retrystatuscodes")))
        {
            // A non-empty list replaces the previous codes entirely, e.g. "500,503" gives {500,
            // 503}. An absent or empty value keeps the current array.
            String[] temp = StringUtils.splitList(bag.getString("retrystatuscodes"), true);
            this.retryStatusCodes = new int[temp.length];
            for (int i = 0; i < temp.length; i++)
            {
                this.retryStatusCodes[i] = StringUtils.parseInt(temp[i]);
            }
        }

        // add the key not found status codes
        if (!StringUtils.isNullOrEmpty(bag.getString("keynotfoundstatuscodes")))
        {
            String[] temp = StringUtils.splitList(bag.getString("keynotfoundstatuscodes"), true);
            this.keyNotFoundStatusCodes = new int[temp.length];
            for (int i = 0; i < temp.length; i++)
            {
                this.keyNotFoundStatusCodes[i] = StringUtils.parseInt(temp[i]);
            }
        }

        // now handle the error message encoding and the error paths
        if (!StringUtils.isNullOrEmpty(bag.getString("errormessageencoding")))
        {
            setErrorMessageEncoding(bag.getString("errormessageencoding"));
        }

        // Paths are appended, not replaced, so each call to configure or applyErrorRetrySettings
        // adds to what is already there.
        int errorCodePathNum = bag.getInt("errorcodepath");
        if (errorCodePathNum > 0)
        {
            for (int i = 0; i < errorCodePathNum; i++)
            {
                String path = bag.getStringAt("errorcodepath", i);
                this.errorCodePaths.add(path);
            }
        }

        int errorMessagePathNum = bag.getInt("errormessagepath");
        if (errorMessagePathNum > 0)
        {
            for (int i = 0; i < errorMessagePathNum; i++)
            {
                String path = bag.getStringAt("errormessagepath", i);
                this.errorMessagePaths.add(path);
            }
        }

        int errorRetryPathNum = bag.getInt("errorretrypath");
        if (errorRetryPathNum > 0)
        {
            // A single retrymatch value is shared by every rule built in this loop.
            String currentRetryMatch = bag.getString("retrymatch");
            for (int i = 0; i < errorRetryPathNum; i++)
            {
                ErrorRetryRule rule = new ErrorRetryRule();
                rule.setPath(bag.getStringAt("errorretrypath", i));
                // errorretryvalue is matched to the path by the same index.
                rule.setValue(bag.getStringAt("errorretryvalue", i));
                // Retry and wait values are only set when given for this path
                if (bag.getInt("errormaxreqretries") > i)
                {
                    rule.setMaxRequestRetries(StringUtils.toInt(bag.getStringAt("errormaxreqretries", i), -1));
                }
                if (bag.getInt("errorretrywaittime") > i)
                {
                    rule.setRetryWaitTime(StringUtils.toInt(bag.getStringAt("errorretrywaittime", i), -1));
                }
                rule.setRetryMatch(currentRetryMatch);
                this.errorRetryRules.add(rule);
            }
        }
    }

    /**
     * Applies individual retry and error handling settings from the given overrides. Retry status codes given here
     * replace the configured ones.
     */
    public void applyOverrides(Hashtable<String, String[]> override) throws AuthException
    {
        // Unlike the paths and rules below, which are appended, override retry codes replace the
        // current ones.
        String[] vals = override.get("retrystatuscodes");
        if (vals != null)
        {
            this.retryStatusCodes = new int[vals.length];
            for (int i = 0; i < vals.length; i++)
            {
                this.retryStatusCodes[i] = (StringUtils.parseInt(vals[i]));
            }
        }

        vals = override.get("errormessageencoding");
        if (vals != null && override.size() > 0)
        {
            // Only the first value of the override is used.
            this.setErrorMessageEncoding(vals[0]);
        }

        vals = override.get("errorcodepath");
        if (vals != null)
        {
            for (int i = 0; i < vals.length; i++)
            {
                this.errorCodePaths.add(vals[i]);
            }
        }

        vals = override.get("errormessagepath");
        if (vals != null)
        {
            for (int i = 0; i < vals.length; i++)
            {
                this.errorMessagePaths.add(vals[i]);
            }
        }

        vals = override.get("errorretrypath");
        if (vals != null && vals.length > 0)
        {
            // Only the first retrymatch value is used. The match stays null when the key is absent
            // or has no values.
            String currentRetryMatch = null;
            String[] retryMatchList = override.get("retrymatch");
            if (retryMatchList != null && retryMatchList.length > 0)
            {
                currentRetryMatch = retryMatchList[0];
            }

            String[] temp = override.get("errorretryvalue");
            String[] requestRetries = override.get("errormaxreqretries");
            String[] retryWaitTime = override.get("errorretrywaittime");
            // Note that temp needs to be the same length as vals.
            for (int i = 0; i < vals.length; i++)
            {
                ErrorRetryRule rule = new ErrorRetryRule();
                rule.setPath(vals[i]);
                rule.setValue(temp[i]);
                // Retry and wait values are only set when given for this path
                if (requestRetries != null && requestRetries.length > i)
                {
                    rule.setMaxRequestRetries(StringUtils.toInt(requestRetries[i], -1));
                }
                if (retryWaitTime != null && retryWaitTime.length > i)
                {
                    rule.setRetryWaitTime(StringUtils.toInt(retryWaitTime[i], -1));
                }
                rule.setRetryMatch(currentRetryMatch);
                this.errorRetryRules.add(rule);
            }
        }
    }

    public void addErrorCodePath(String errorCodePath)
    {
        errorCodePaths.add(errorCodePath);
    }

    public void addErrorMessagePath(String errorMessagePath)
    {
        errorMessagePaths.add(errorMessagePath);
    }

    public Vector<String> getErrorCodePaths()
    {
        return this.errorCodePaths;
    }

    public String getErrorMessageEncoding()
    {
        return errorMessageEncoding;
    }

    public void setErrorMessageEncoding(String errorMessageEncoding)
    {
        this.errorMessageEncoding = errorMessageEncoding;
    }

    public Vector<String> getErrorMessagePaths()
    {
        return this.errorMessagePaths;
    }

    public String getFirewallPassword()
    {
        return this.firewallPassword;
    }

    public void setFirewallPassword(String password)
    {
        this.firewallPassword = password;
    }

    public int getFirewallPort()
    {
        return this.firewallPort;
    }

    public void setFirewallPort(int port)
    {
        this.firewallPort = port;
    }

    public String getFirewallServer()
    {
        return this.firewallServer;
    }

    public void setFirewallServer(String server)
    {
        this.firewallServer = server;
    }

    public String getFirewallType()
    {
        return this.firewallType;
    }

    public void setFirewallType(String type)
    {
        this.firewallType = type;
    }

    public String getFirewallUser()
    {
        return this.firewallUser;
    }

    public void setFirewallUser(String user)
    {
        this.firewallUser = user;
    }

    public Hashtable getHeaders()
    {
        // Returns the live table, so changes made by the caller alter this configuration. Derived
        // headers are not included.
        return this.headers;
    }

    /** Get all headers, including the headers derived from the config */
    public Hashtable getAllHeaders()
    {
        // Built on a clone of the explicit headers, so the values derived below never leak into
        // the stored table. Hashtable.clone is shallow, which is enough for String values. Each
        // derived value overwrites an explicit header with exactly the same key, e.g.
        // setHeader("Accept", "a") with accept "b" gives Accept: b. Keys are case-sensitive, so an
        // explicit "accept" would survive next to the derived "Accept". Content-Type is present
        // unless it was set to empty, because the field starts as
        // application/x-www-form-urlencoded. contentEncoding is emitted as Accept-Encoding, not
        // Content-Encoding.
        Hashtable allHeaders = (Hashtable) this.headers.clone();

        if (!StringUtils.isNullOrEmpty(this.getAuthorization()))
        {
            allHeaders.put("Authorization", this.getAuthorization());
        }

        if (!StringUtils.isNullOrEmpty(this.getUserAgent()))
        {
            allHeaders.put("User-Agent", this.getUserAgent());
        }

        if (!StringUtils.isNullOrEmpty(this.getAccept()))
        {
            allHeaders.put("Accept", this.getAccept());
        }

        if (!StringUtils.isNullOrEmpty(this.getContentEncoding()))
        {
            allHeaders.put("Accept-Encoding", this.getContentEncoding());
        }

        if (!StringUtils.isNullOrEmpty(this.getContentType()))
        {
            allHeaders.put("Content-Type", this.getContentType());
        }

        if (!StringUtils.isNullOrEmpty(this.getIfModifiedSince()))
        {
            allHeaders.put("If-Modified-Since", this.getIfModifiedSince());
        }

        if (!StringUtils.isNullOrEmpty(this.getReferer()))
        {
            allHeaders.put("Referer", this.getReferer());
        }
        if (!this.cookies.isEmpty())
        {
            StringBuilder cookie = new StringBuilder();
            for (java.util.Map.Entry<String, String> c : this.cookies.entrySet())
            {
                cookie.append(cookie.length() > 0 ? "; " : "").append(c.getKey()).append('=').append(c.getValue());
            }
            allHeaders.put("Cookie", cookie.toString());
        }

        return allHeaders;
    }

    /** Get the value of the given header. */
    public String getHeader(String header)
    {
        // Lookup is by exact, case-sensitive key and covers only explicit headers, not derived
        // ones such as Authorization.
        if (this.headers.containsKey(header))
        {
            return (String) this.headers.get(header);
        }
        return null;
    }

    /** Add a header to the request. */
    public void setHeader(String name, String value)
    {
        // A repeated name replaces the earlier value. Hashtable rejects null names and values.
        this.headers.put(name, value);
    }

    public int getFollowRedirectsLimit()
    {
        return this.followRedirectsLimit;
    }

    /**
     * 0 comes from False and 1 from True when the value is parsed by configure.
     */
    public void setFollowRedirectsLimit(int limit) throws AuthException
    {
        this.followRedirectsLimit = limit;
    }

    public boolean isHidingRequest()
    {
        return this.hidingRequest;
    }

    public void setHidingRequest(boolean hidingRequest) throws AuthException
    {
        this.hidingRequest = hidingRequest;
    }

    public boolean isHidingResponse()
    {
        return this.hidingResponse;
    }

    public void setHidingResponse(boolean hidingResponse) throws AuthException
    {
        this.hidingResponse = hidingResponse;
    }

    /** The internal test file on disk */
    public String getHttpTestFile()
    {
        return httpTestFile;
    }

    public void setHttpTestFile(String file)
    {
        this.httpTestFile = file;
    }

    public boolean isHttpTestFileIsByteData()
    {
        return httpTestFileIsByteData;
    }

    public void setHttpTestFileIsByteData(boolean ishttpTestFileIsByteData)
    {
        this.httpTestFileIsByteData = ishttpTestFileIsByteData;
    }

    /** @return Http version ("1.0", "1.1" or "2.0") */
    public String getHttpVersion()
    {
        return this.httpVersion;
    }

    public void setHttpVersion(String version) throws AuthException
    {
        if (!StringUtils.isNullOrEmpty(version))
        {
            String v = version;
            // "1" is accepted as a shorthand for 1.0. Any value other than 1, 1.0, 1.1 or 2.0
            // raises a config error.
            if (v.equals("1.0") || v.equals("1"))
            {
                this.httpVersion = "1.0";
            }
            else if (v.equals("1.1"))
            {
                this.httpVersion = "1.1";
            }
            else if (v.equals("2.0"))
            {
                this.httpVersion = "2.0";
            }
            else
            {
                throw ErrorFactory.create(ErrorCategory.HTTP, "Unknown HTTP Protocol version: {0}", v);
            }
        }
        else
        {
            // Null or empty selects 1.1, so after configure the version is never null.
            this.httpVersion = "1.1";
        }
    }

    /** @return If-Modified-Since header */
    public String getIfModifiedSince()
    {
        return this.ifModifiedSince;
    }

    /** Set the If-Modified-Since header */
    public void setIfModifiedSince(String ifModifiedSince)
    {
        this.ifModifiedSince = ifModifiedSince;
    }

    /** Should NTLMv1 be explicitly enabled? Default is no */
    public boolean isUseNtlmV1()
    {
        return this.useNtlmV1;
    }

    /** Should NTLMv1 be explicitly enabled */
    public void setUseNtlmV1(boolean use)
    {
        this.useNtlmV1 = use;
    }

    /** Should the client allow data to be posted as part of the querystring when using the GET HTTP verb? */
    public boolean isAllowGetWithPostData()
    {
        return this.allowGetWithPostData;
    }

    /** Set whether the client allow data to be posted as part of the querystring for a GET request's. */
    public void setAllowGetWithPostData(boolean set)
    {
        this.allowGetWithPostData = set;
    }

    /** @return The Kerberos SPN */
    public String getKerberosSpn()
    {
        return this.kerberosSpn;
    }

    /** Set the Kerberos SPN */
    public void setKerberosSpn(String spn)
    {
        this.kerberosSpn = spn;
    }

    /** @return The Kerberos REALM */
    public String getKerberosRealm()
    {
        return this.kerberosRealm;
    }

    /** Set the Kerberos REALM */
    public void setKerberosRealm(String realm)
    {
        this.kerberosRealm = realm;
    }

    /** @return The Kerberos KDC */
    public String getKerberosKdc()
    {
        return this.kerberosKdc;
    }

    /** Set the Kerberos KDC */
    public void setKerberosKdc(String kdc)
    {
        this.kerberosKdc = kdc;
    }

    /** @return The Kerberos Service Realm */
    public String getKerberosServiceRealm()
    {
        return this.kerberosServiceRealm;
    }

    /** Set the Kerberos Service Realm */
    public void setKerberosServiceRealm(String realm)
    {
        this.kerberosServiceRealm = realm;
    }

    /** @return The Kerberos Service KDC */
    public String getKerberosServiceKdc()
    {
        return this.kerberosServiceKdc;
    }

    /** Set the Kerberos Service KDC */
    public void setKerberosServiceKdc(String kdc)
    {
        this.kerberosServiceKdc = kdc;
    }

    /** @return The Kerberos Token */
    public String getKerberosToken()
    {
        return this.kerberosToken;
    }

    /** Set the Kerberos Token */
    public void setKerberosToken(String token)
    {
        this.kerberosToken = token;
    }

    /** @return The Kerberos Ticket Cache */
    public String getKerberosTicketCache()
    {
        return this.kerberosTicketCache;
    }

    /** Set the Kerberos Ticket Cache */
    public void setKerberosTicketCache(String cache)
    {
        this.kerberosTicketCache = cache;
    }

    /** @return Kerberos KeyTab File */
    public String getKerberosKeytabFile()
    {
        return this.kerberosKeytabFile;
    }

    /** Set the Kerberos KeyTab File */
    public void setKerberosKeytabFile(String kerberosKeytabFile)
    {
        this.kerberosKeytabFile = kerberosKeytabFile;
    }

    public String getKerberosEncryptionTypes()
    {
        return kerberosEncryptionTypes;
    }

    public void setKerberosEncryptionTypes(String kerberosEncryptionTypes)
    {
        this.kerberosEncryptionTypes = kerberosEncryptionTypes;
    }

    /** Whether Kerberos uses TCP */
    public boolean isKerberosUseTcp()
    {
        return this.kerberosUseTcp;
    }

    /** Set whether Kerberos uses TCP */
    public void setKerberosUseTcp(boolean useTcp)
    {
        this.kerberosUseTcp = useTcp;
    }

    /** Should we ignore redirect status codes? */
    public boolean isIgnoreRedirectErrors()
    {
        return this.ignoreRedirectErrors;
    }

    /** Should we ignore redirect status codes? */
    public void setIgnoreRedirectErrors(boolean ignore)
    {
        this.ignoreRedirectErrors = ignore;
    }
    
    /** status codes that are not found and will cause an error to be thrown immediately (no retry)*/
    public int[] getKeyNotFoundStatusCodes()
    {
        return this.keyNotFoundStatusCodes;
    }

    public void setKeyNotFoundStatusCodes(int[] keyNotFoundStatusCodes)
    {
        this.keyNotFoundStatusCodes = keyNotFoundStatusCodes;
    }

    /** @return The name of the file where the output of the HTTP request is saved to. */
    public String getLocalFile()
    {
        return this.localFile;
    }

    /**
     * Set the name of the file, on disk, where the output of this HTTP request will be saved to.
     */
    public void setLocalFile(String fileName)
    {
        this.localFile = fileName;
    }

    /** @return The outputstream */
    public OutputStream getOutputStream()
    {
        return outputStream;
    }

    /** Set the outputstream for the response data */
    public void setOutputStream(OutputStream stream)
    {
        this.outputStream = stream;
    }

    /** The local address to bind to */
    public String getLocalHost()
    {
        return this.localHost;
    }

    /** Single IP or single subnet, or subnet/mask */
    public void setLocalHost(String hostIPAddresses)
    {
        this.localHost = hostIPAddresses;
    }

    /** @return Logging Handler */
    public Logger getListener()
    {
        return this.listener;
    }

    /** Set the logger */
    public void setListener(Logger listener)
    {
        this.listener = listener;
    }

    /** @return Cookie Handler */
    public CookieHandler getCookieHandler()
    {
        return this.cookieHandler;
    }

    /** Set the cookie handler */
    public void setCookieHandler(CookieHandler handler)
    {
        // A null handler is replaced with NoCookieHandler.DEFAULT, so after any call to this
        // setter the handler is non-null. Before the first call it is still null.
        if (handler == null)
        {
            handler = NoCookieHandler.DEFAULT;
        }
        this.cookieHandler = handler;
    }

    public void setLogFile(String file)
    {
        this.logFile = file;
    }

    /** GetGeneratedTestFile returns the randomly generated test file, if any */
    public TestFileGenerator getGeneratedTestFile()
    {
        return generatedTestFile;
    }

    public void setGeneratedTestFile(TestFileGenerator generatedFile)
    {
        this.generatedTestFile = generatedFile;
    }

    /** @return The password */
    public String getPassword()
    {
        return this.password;
    }

    /** Set the password for the HTTP connection */
    public void setPassword(String password)
    {
        this.password = password;
    }

    public String getProxyAuto()
    {
        return this.proxyAuto;
    }

    public void setProxyAuto(String proxyAuto)
    {
        this.proxyAuto = proxyAuto;
    }

    /** @return The proxy authentication scheme */
    public String getProxyAuthScheme()
    {
        return this.proxyAuthScheme;
    }

    /** Set the proxy authentication scheme */
    public void setProxyAuthScheme(String credentials)
    {
        this.proxyAuthScheme = credentials;
    }

    /** @return The proxy auth token */
    public String getProxyAuthToken()
    {
        return this.proxyAuthToken;
    }

    public String getProxyExceptions()
    {
        return proxyExceptions;
    }

    /** Sets the proxy exceptions */
    public void setProxyExceptions(String proxyExceptions)
    {
        this.proxyExceptions = proxyExceptions;
    }

    /** @return The password for proxy auth */
    public String getProxyPassword()
    {
        return this.proxyPassword;
    }

    /** Set the password for proxy auth */
    public void setProxyPassword(String password)
    {
        this.proxyPassword = password;
    }

    /** @return The proxy port */
    public int getProxyPort()
    {
        return this.proxyPort;
    }

    /** Set the proxy port */
    public void setProxyPort(int port)
    {
        this.proxyPort = port;
    }

    /** @return The proxy server */
    public String getProxyServer()
    {
        return this.proxyServer;
    }

    /**
     * Set the proxy server
     * 
     * @throws AuthException
     */
    public void setProxyServer(String host) throws AuthException
    {
        // Null or empty hosts are stored without checks. Otherwise a scheme prefix, in any letter
        // case, and a trailing ":digits" port are rejected, e.g. "proxy.local:8080" fails while
        // "proxy.local" is accepted. The port belongs in proxy_port.
        if (!StringUtils.isNullOrEmpty(host))
        {
            if (StringUtils.startsWith(host, "http://", true))
            {
                throw ErrorFactory.create(ErrorCategory.HTTP, "The ProxyServer property is invalid. "
                        + "Please remove {0} from the value.", "http://");
            }
            if (StringUtils.startsWith(host, "https://", true))
            {
                throw ErrorFactory.create(ErrorCategory.HTTP, "The ProxyServer property is invalid. "
                        + "Please remove {0} from the value.", "https://");
            }
            if (StringUtils.contains(host, ":", true)
                    && StringUtils.isNumeric(host.substring(host.lastIndexOf(":") + 1)))
            {
                throw ErrorFactory.create(ErrorCategory.HTTP, "The ProxyServer property is invalid. "
                        + "Please remove the port from the value.");
            }
        }
        this.proxyServer = host;
    }

    /** @return The values that specifies whether https on a proxy needs to SSL tunneled or not */
    public String getProxySslType()
    {
        return proxySslType;
    }

    /** Sets the SSL tunneling on a proxy */
    public void setProxySslType(String proxySslType)
    {
        this.proxySslType = proxySslType;
    }

    /** @return The proxy user */
    public String getProxyUser()
    {
        return this.proxyUser;
    }

    /** Set the proxy user */
    public void setProxyUser(String proxyUser)
    {
        this.proxyUser = proxyUser;
    }

    /** @return The referer */
    public String getReferer()
    {
        return this.referer;
    }

    /** Set the referer */
    public void setReferer(String referer)
    {
        this.referer = referer;
    }

    public boolean isRetryOnCommonError()
    {
        return retryOnCommonError;
    }

    public void setRetryOnCommonError(boolean retryOnCommonError)
    {
        this.retryOnCommonError = retryOnCommonError;
    }

    public Vector<ErrorRetryRule> getErrorRetryRules()
    {
        return errorRetryRules;
    }

    public String[] getPlatformErrors()
    {
        return platformErrors;
    }

    public void setPlatformErrors(String[] platformErrors)
    {
        this.platformErrors = platformErrors;
    }

    public int[] getRetryStatusCodes()
    {
        return retryStatusCodes;
    }

    public void setRetryStatusCodes(int[] retryStatusCodes)
    {
        this.retryStatusCodes = retryStatusCodes;
    }

    public void setSensitiveUrlParams(String sensitiveUrlParams)
    {
        // Replaces the whole list, so an Authorization entry added earlier is dropped.
        this.sensitiveUrlParams = StringUtils.toArrayList(StringUtils
                .splitList(sensitiveUrlParams, true));
    }

    public ArrayList<String> getSensitiveUrlParams()
    {
        return this.sensitiveUrlParams;
    }

    public void setSensitiveResponseAttributes(String sensitiveResponseAttributes)
    {
        // Replaces the whole list.
        this.sensitiveResponseAttributes = StringUtils.toArrayList(StringUtils
                .splitList(sensitiveResponseAttributes, true));
    }

    public ArrayList<String> getSensitiveResponseAttributes()
    {
        return this.sensitiveResponseAttributes;
    }

    public ArrayList<String> getSensitiveRequestHeaders()
    {
        return this.sensitiveRequestHeaders;
    }

    public ArrayList<String> getSensitiveResponseHeaders()
    {
        return this.sensitiveResponseHeaders;
    }

    public ArrayList<String> getSensitiveCookies()
    {
        return this.sensitiveCookies;
    }

    /** @return The SSL certificate */
    public String getSslCert()
    {
        return this.sslCert;
    }

    /** Set the ssl certificate */
    public void setSslCert(String cert)
    {
        this.sslCert = cert;
    }

    /** @return The client certificate for HTTP connections */
    public String getSslClientCert()
    {
        return this.sslClientCert;
    }

    /** Set the client certificate for HTTP connections */
    public void setSslClientCert(String certificate)
    {
        this.sslClientCert = certificate;
    }

    /** @return The password for the client certificate */
    public String getSslClientCertPassword()
    {
        return this.sslClientCertPassword;
    }

    /** Set the password for the client certificate */
    public void setSslClientCertPassword(String password)
    {
        this.sslClientCertPassword = password;
    }

    /** @return The subject for the client certificate */
    public String getSslClientCertSubject()
    {
        return this.sslClientCertSubject;
    }

    /** Set the subject for the client certificate */
    public void setSslClientCertSubject(String subject)
    {
        this.sslClientCertSubject = subject;
    }

    /** @return The type for the client certificate */
    public String getSslClientCertType()
    {
        return this.sslClientCertType;
    }

    /** Set the type for the client certificate */
    public void setSslClientCertType(String type)
    {
        this.sslClientCertType = type;
    }

    /** @return The redirect count */
    public int getRedirectCount()
    {
        return this.redirectCount;
    }

    /** Set the redirect count */
    public void setRedirectCount(int count)
    {
        this.redirectCount = count;
    }

    /** @return The current transfer data limit */
    public int getTransferDataLimit()
    {
        return this.transferDataLimit;
    }

    public void setTransferDataLimitFromString(String transferDataLimit) throws AuthException
    {
        // The current limit is kept when the string is missing or unparsable.
        this.setTransferDataLimit(StringUtils.toInt(transferDataLimit, this.transferDataLimit));
    }

    public void setTransferDataLimit(int transferDataLimit)
    {
        this.transferDataLimit = transferDataLimit;
    }

    /** @return The current http buffer size */
    public int getHttpInBufferSize()
    {
        return this.httpInBufferSize;
    }

    public void setHttpInBufferSize(int size)
    {
        this.httpInBufferSize = size;
    }

    /** @return The number of seconds before the request times out */
    public int getTimeout()
    {
        return this.timeout;
    }

    /** Set the timeout */
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public int getMaxAttempts()
    {
        return this.maxAttempts;
    }

    /** @return The URL */
    public String getTargetUrl()
    {
        return this.targetUrl;
    }

    /** Set the URL */
    public void setTargetUrl(String url)
    {
        this.targetUrl = url;
    }

    /** The AWS Signature Version 4 signer of the request, or null when it is not signed. */
    public AwsSigner getAwsSigner()
    {
        return this.awsSigner;
    }

    public void setAwsSigner(AwsSigner awsSigner)
    {
        this.awsSigner = awsSigner;
    }

    private AwsSigner awsSigner;

    /** Does this request include a binary body */
    public boolean isInputStreamSet()
    {
        return inputStreamSet;
    }

    public void setInputStreamSet(boolean isSet)
    {
        inputStreamSet = isSet;
    }

    /** @return The user */
    public String getUser()
    {
        return this.user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    /** @return The UserAgent */
    public String getUserAgent()
    {
        return this.userAgent;
    }

    /** Set the UserAgent */
    public void setUserAgent(String agent)
    {
        this.userAgent = agent;
    }

    /** @return Whether Keep-Alive is enabled */
    public boolean isKeepAlive()
    {
        return keepAlive;
    }

    /** Set whether keep-alive is enabled. */
    public void setKeepAlive(boolean keepAlive)
    {
        this.keepAlive = keepAlive;
    }

    /** @return Auto-decompression */
    public boolean isAutoDecompress()
    {
        return autoDecompress;
    }

    public void setVerbosity(String verbosity) throws AuthException
    {
        // A missing or unparsable verbosity becomes 1. The field itself starts at -1 until this
        // runs.
        this.verbosity = StringUtils.toInt(verbosity, 1);
    }

    /** The type of platform where HTTP request is running or null if no platform */
    public PlatformContext getPlatformContext()
    {
        return this.platformContext;
    }

    /** Whether metrics about each HTTP request are logged to the log file */
    public boolean isEnableRequestMetrics()
    {
        return enableRequestMetrics;
    }

    /** Set whether each HTTP request's start and complete times are recorded to [var]logfile[/var] */
    public void setEnableRequestMetrics(boolean enableRequestMetrics)
    {
        this.enableRequestMetrics = enableRequestMetrics;
    }

    public ErrorBuilder.Builder createErrorBuilder(String method)
    {
        // The URL attribute is normalised with UriBuilder before it is attached to the error.
        return new ErrorBuilder.Builder().category(ErrorCategory.HTTP)
                .property("http.url", UriBuilder.normalize(targetUrl));
    }

    private String readUrl(PropertyBag httpRequestProperties) throws AuthException
    {
        String url = httpRequestProperties.getString("url");
        if (url != null && !url.toLowerCase().startsWith("http://")
                && !url.toLowerCase().startsWith("https://"))
        {
            throw ErrorFactory.create(ErrorCategory.HTTP, "The url must begin with http:// or https://");
        }
        return url;
    }

    /**
     * Parse a string that can either be a boolean flag (True, False) or a number of redirects. Returns 1 if the value
     * was True, 0 if False, otherwise the value read as a number, falling back to the current follow redirects limit.
     */
    private int parseRedirectLimit(String s) throws AuthException
    {
        // Case is ignored for True and False. Any other text, including null, is read as a number
        // with the current limit passed as the fallback.
        if (StringUtils.equalsIgnoreCase(s, "True"))
        {
            return 1;
        }
        else if (StringUtils.equalsIgnoreCase(s, "False"))
        {
            return 0;
        }
        else
        {
            return StringUtils.toInt(s, this.followRedirectsLimit);
        }
    }
}
