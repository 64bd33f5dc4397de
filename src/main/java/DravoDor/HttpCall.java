/*
 * Sends one HTTP exchange built from the settings, handling redirects and retries itself. For
 * send, the request body is resolved first, and the parameters go into the URL when there is no
 * body or the method is GET without post data allowed. A test file, if configured, answers without
 * any network use; otherwise a client with redirects turned off is built once and reused by a loop
 * that rebuilds each request. That loop follows Location headers, retries on error rules or status
 * codes, and throws on other errors. Each response overwrites statusCode and responseHeaders.
 * execute is a separate streaming GET that hands chunks to a listener until the end, the transfer
 * limit or cancel.
 */
package DravoDor;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * One HTTP exchange on the settings of an HttpRequestSettings, sent through the JDK's HTTP client:
 * the headers the settings give (Authorization, User-Agent, Accept, Cookie, custom headers; Basic
 * from the user and password when no Authorization is set and the auth scheme is Basic or none),
 * the parameters (in the URL, or as a form body of a request with a body), the proxy, the trust
 * store, the timeout, redirects up to the limit, and retries: an error response matching an
 * error retry rule is sent again up to the rule's count, one with a retry status code up to
 * twice. An error response is thrown as an HTTP error with its status in http.statuscode.
 */
public class HttpCall {
    /**
     * The number of extra sends for a status listed in the retry status codes, used only when no
     * error retry rule matches the body.
     */
    private static final int STATUS_RETRIES = 2;
    private final HttpRequestSettings config;
    /**
     * Name and value pairs in insertion order; neither element is ever null, since addParameter
     * replaces null with "".
     */
    private final List<String[]> parameters = new ArrayList<String[]>();
    private String body;
    private int statusCode;
    /**
     * Empty until the first response; from then on, a case-insensitive copy of the last response's
     * headers.
     */
    private Map<String, List<String>> responseHeaders = Collections.emptyMap();

    public HttpCall(HttpRequestSettings config) {
        this.config = config;
    }

    /** A call on the request's inputs over the HTTP settings of its connection. */
    public HttpCall(Request request) throws AuthException {
        // The logger is null when the request's "connection" attribute is not a ConnectionProps.
        this(new HttpRequestSettings(HttpSettings.requestBag(request), loggerOf(request)));
    }

    private static Logger loggerOf(Request request) {
        Object connection = request.getAttribute("connection");
        return connection instanceof ConnectionProps ? ((ConnectionProps) connection).getLogger() : null;
    }

    /** Sets a parameter; an empty name gives data sent as it is. */
    public void setParameter(String name, String value) {
        // Removes every pair whose name matches exactly, case included, so the new value replaces
        // them all. A null name removes nothing but is stored as "".
        this.parameters.removeIf(p -> p[0].equals(name));
        addParameter(name, value);
    }

    public void addParameter(String name, String value) {
        this.parameters.add(new String[] { name == null ? "" : name, value == null ? "" : value });
    }

    public void setBody(String body) {
        this.body = body;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    /** The response headers, by name ignoring case. */
    public Map<String, List<String>> getResponseHeaders() {
        return this.responseHeaders;
    }

    /** Sends the request with the method and gives the response body as text. */
    public String send(String method) throws AuthException {
        // An empty or null method defaults to GET, and the verb is upper-cased so the comparisons
        // below hold.
        String verb = StringUtils.defaultIfEmpty(method, "GET").toUpperCase();
        String url = this.config.getTargetUrl();
        if (url == null || !(StringUtils.startsWith(url, "http://", true) || StringUtils.startsWith(url, "https://", true))) {
            throw ErrorFactory.create(ErrorCategory.HTTP, "The url must begin with http:// or https://");
        }
        try {
            byte[] data = requestBody(verb);
            // For GET without the allow flag, the parameters go into the URL even when a body was
            // set.
            if (data == null || "GET".equals(verb) && !this.config.isAllowGetWithPostData()) {
                url = withQuery(url);
            }
            // Test files are checked after the URL is validated but before any client is built, so
            // no network call is made.
            if (!StringUtils.isEmpty(this.config.getHttpTestFile()) || this.config.getGeneratedTestFile() != null) {
                return testResponse();
            }
            HttpClient client = client();
            int retries = 0;
            int redirects = 0;
            while (true) {
                log("Sending HTTP " + verb + " request to: " + url);
                // The request is rebuilt on each pass, because a redirect can change the URL, the
                // verb and the body.
                HttpResponse<byte[]> response = client.send(request(url, verb, data), HttpResponse.BodyHandlers.ofByteArray());
                this.statusCode = response.statusCode();
                this.responseHeaders = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
                this.responseHeaders.putAll(response.headers().map());
                List<String> cookies = this.responseHeaders.get("Set-Cookie");
                if (cookies != null && this.config.getCookieHandler() != null) {
                    this.config.getCookieHandler().onCookies(url, cookies);
                }
                // Decoding reads the headers just stored, so it has to follow the copy above.
                String text = decode(response.body());
                log("HTTP response: " + this.statusCode);
                String location = response.headers().firstValue("Location").orElse(null);
                // A 3xx response is followed only while redirects stay below the limit; with a
                // limit of 0, no redirect is ever followed.
                if (this.statusCode / 100 == 3 && location != null && redirects < this.config.getFollowRedirectsLimit()) {
                    redirects++;
                    // A relative Location is resolved against the current URL, so "/login" keeps
                    // the scheme and host and replaces the path.
                    url = URI.create(url).resolve(location).toString();
                    // 303 always turns into a body-less GET. 301 and 302 do so only for POST, and
                    // 307 and 308 keep the method and body. A POST answered with 302 is resent as
                    // a GET, while a PUT answered with 301 stays a PUT.
                    if (this.statusCode == 303 || this.statusCode != 307 && this.statusCode != 308 && "POST".equals(verb)) {
                        verb = "GET";
                        data = null;
                    }
                    continue;
                }
                // A 3xx that is not followed, because it has no Location or the limit is reached,
                // is returned as a success body.
                if (this.statusCode < 400 || this.statusCode / 100 == 3) {
                    return text;
                }
                ErrorRetryRule rule = retryRule(text);
                // A matching rule allows max(count, 1) retries, so a rule with count 0 still
                // retries once and one with 3 sends up to four times. The retries counter is
                // shared with the status case and is not reset by redirects.
                if (rule != null && retries < Math.max(rule.getMaxRequestRetries(), 1)
                        || rule == null && isRetryStatus() && retries < STATUS_RETRIES) {
                    retries++;
                    if (rule != null && rule.getRetryWaitTime() > 0) {
                        // The wait is in milliseconds, as Thread.sleep takes it; a wait of 0 or
                        // less resends at once.
                        Thread.sleep(rule.getRetryWaitTime());
                    }
                    continue;
                }
                throw error(verb, text);
            }
        } catch (AuthException e) {
            // An AuthException raised inside, such as one from the request builder, passes through
            // unchanged.
            throw e;
        } catch (Exception e) {
            // Restores the interrupt flag that the interrupted sleep or send cleared, so callers
            // can still see it.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // Any other failure, such as an I/O error, a timeout or a bad URI, is wrapped with the
            // error builder of the current verb.
            throw ErrorFactory.wrap(e, this.config.createErrorBuilder(verb).format("HTTP request failed: {0}", StringUtils.getMessage(e)).build());
        }
    }

    /** Closes the request body stream of the settings. */
    public void close() {
        try {
            // Only the settings' input stream is closed; the client and any response are not
            // touched.
            if (this.config.getInputStream() != null) {
                this.config.getInputStream().close();
            }
        } catch (IOException e) {
            log(StringUtils.getMessage(e));
        }
    }

    private HttpClient client() throws Exception {
        // Redirects are never followed by the client, because send counts them and changes the
        // method itself. Only the version "2.0" selects HTTP/2.
        HttpClient.Builder b = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER)
                .version("2.0".equals(this.config.getHttpVersion()) ? HttpClient.Version.HTTP_2 : HttpClient.Version.HTTP_1_1);
        // The timeout is in seconds, and 0 or less sets none; request applies the same value per
        // request.
        if (this.config.getTimeout() > 0) {
            b.connectTimeout(Duration.ofSeconds(this.config.getTimeout()));
        }
        // Without a proxy port, port 80 is used.
        if (!StringUtils.isEmpty(this.config.getProxyServer())) {
            b.proxy(new ConfiguredProxy(new InetSocketAddress(this.config.getProxyServer(),
                    this.config.getProxyPort() > 0 ? this.config.getProxyPort() : 80), this.config.getProxyExceptions()));
        } else if (!StringUtils.toBoolean(this.config.getProxyAuto(), false)) {
            // With no proxy server and proxy auto not true, the client connects directly. With
            // auto true, it keeps the JDK's default proxy selector.
            b.proxy(HttpClient.Builder.NO_PROXY);
        }
        TrustManager trust = null;
        if (this.config.getTrustStore() != null || this.events != null && !"*".equals(this.config.getSslCert())) {
            // the trust store of sslcert, else (for the events' check) the JDK's
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(this.config.getTrustStore());
            // Only the first trust manager of the factory is used.
            trust = tmf.getTrustManagers()[0];
        } else if ("*".equals(this.config.getSslCert())) {
            trust = new AnyCertificate();
        }
        if (this.events != null) {
            // With events set, trust is never null here: the branch above gives either the
            // factory's manager or AnyCertificate.
            trust = new ReportedCertificate((X509TrustManager) trust, this.events);
        }
        if (trust != null) {
            SSLContext ssl = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is presented.
            ssl.init(null, new TrustManager[] { trust }, null);
            b.sslContext(ssl);
        }
        return b.build();
    }

    private HttpRequest request(String url, String method, byte[] data) throws AuthException {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url));
        if (this.config.getTimeout() > 0) {
            b.timeout(Duration.ofSeconds(this.config.getTimeout()));
        }
        for (Object o : this.config.getAllHeaders().entrySet()) {
            Map.Entry e = (Map.Entry) o;
            String name = String.valueOf(e.getKey());
            // Content-Type is dropped when there is no body. The restricted names are skipped
            // because the JDK client rejects them with an IllegalArgumentException.
            if (name.equalsIgnoreCase("Content-Type") && data == null || isRestricted(name)) {
                continue;
            }
            b.setHeader(name, String.valueOf(e.getValue()));
        }
        if (StringUtils.isEmpty(this.config.getAuthorization()) && !StringUtils.isEmpty(this.config.getUser())
                && (StringUtils.isEmpty(this.config.getAuthScheme()) || StringUtils.equalsIgnoreCase(this.config.getAuthScheme(), "basic"))) {
            // A null password is sent as empty, so user "u" encodes "u:".
            b.setHeader("Authorization", "Basic " + StringUtils.base64Encode(this.config.getUser() + ":"
                    + StringUtils.defaultIfNull(this.config.getPassword(), "")));
        }
        // The signer's headers are set last, so they replace any header of the same name. The
        // x-amz-date header is passed in so that the signature uses that date.
        if (this.config.getAwsSigner() != null) {
            Object amzDate = this.config.getAllHeaders().get("x-amz-date");
            for (Map.Entry<String, String> h : this.config.getAwsSigner().sign(method, url, data, amzDate == null ? null : amzDate.toString()).entrySet()) {
                b.setHeader(h.getKey(), h.getValue());
            }
        }
        // Proxy credentials are sent only when a proxy server is configured.
        if (!StringUtils.isEmpty(this.config.getProxyServer()) && !StringUtils.isEmpty(this.config.getProxyUser())) {
            b.setHeader("Proxy-Authorization", "Basic " + StringUtils.base64Encode(this.config.getProxyUser() + ":"
                    + StringUtils.defaultIfNull(this.config.getProxyPassword(), "")));
        }
        return b.method(method, data == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(data)).build();
    }

    private static boolean isRestricted(String name) {
        for (String r : new String[] { "Connection", "Content-Length", "Expect", "Host", "Upgrade" }) {
            if (r.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /** The body: the text set, the input stream (an attached file), else the parameters as a form; none for GET. */
    private byte[] requestBody(String method) throws IOException {
        // Precedence: explicit text first, then the attached stream, read fully once, then the
        // parameters as a form.
        if (this.body != null) {
            return this.body.getBytes(charset());
        }
        if (this.config.isInputStreamSet() && this.config.getInputStream() != null) {
            return this.config.getInputStream().readAllBytes();
        }
        // GET, DELETE and HEAD never get a form body, so their parameters end up in the URL by way
        // of send.
        if ("GET".equals(method) || "DELETE".equals(method) || "HEAD".equals(method)
                || this.parameters.isEmpty() && this.config.getParameters().isEmpty()) {
            return null;
        }
        return query().getBytes(charset());
    }

    private String withQuery(String url) {
        String q = query();
        // Joins with "&" when the URL already has a query, so "?a=1" plus "b=2" gives "?a=1&b=2".
        return q.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + q;
    }

    private String query() {
        StringBuilder sb = new StringBuilder();
        // Settings parameters come first, then this call's pairs. A pair added twice with
        // addParameter is sent twice.
        for (Map.Entry<String, String> p : this.config.getParameters().entrySet()) {
            append(sb, p.getKey(), p.getValue());
        }
        for (String[] p : this.parameters) {
            append(sb, p[0], p[1]);
        }
        return sb.toString();
    }

    private void append(StringBuilder sb, String name, String value) {
        // A pair with both parts empty is dropped. An empty name appends the value raw, without
        // encoding.
        if (name.isEmpty() && value.isEmpty()) {
            return;
        }
        sb.append(sb.length() > 0 ? "&" : "");
        if (name.isEmpty()) {
            sb.append(value);
        } else {
            sb.append(encode(name)).append('=').append(encode(value));
        }
    }

    private String encode(String s) {
        // URLEncoder writes a space as "+" and a literal plus as "%2B", so the replace affects
        // only spaces: "a b+c" becomes "a%20b%2Bc".
        return URLEncoder.encode(s, charset()).replace("+", "%20");
    }

    private Charset charset() {
        try {
            return Charset.forName(StringUtils.defaultIfEmpty(this.config.getCharset(), "utf-8"));
        } catch (Exception e) {
            // An unknown or unsupported charset name falls back to UTF-8.
            return Charset.forName("utf-8");
        }
    }

    private String decode(byte[] data) throws IOException {
        List<String> encoding = this.responseHeaders.get("Content-Encoding");
        // Decompression needs a header value equal to "gzip" and auto-decompress turned on;
        // otherwise the bytes are decoded as they are.
        if (encoding != null && encoding.contains("gzip") && this.config.isAutoDecompress()) {
            try (InputStream in = new GZIPInputStream(new java.io.ByteArrayInputStream(data))) {
                data = in.readAllBytes();
            }
        }
        Charset cs = charset();
        List<String> type = this.responseHeaders.get("Content-Type");
        if (type != null && !type.isEmpty() && type.get(0).toLowerCase().contains("charset=")) {
            try {
                // The charset is the text after "charset=" with quotes removed, so
                // charset="ISO-8859-1" gives ISO-8859-1. If that name fails, the settings' charset
                // is kept.
                cs = Charset.forName(type.get(0).substring(type.get(0).toLowerCase().indexOf("charset=") + 8).replace("\"", "").trim());
            } catch (Exception e) {
                log(StringUtils.getMessage(e));
            }
        }
        return new String(data, cs);
    }

    private String testResponse() throws IOException {
        // A generated test file takes precedence over the test file path.
        java.io.File file = this.config.getGeneratedTestFile() != null ? this.config.getGeneratedTestFile().getFile()
                : new java.io.File(this.config.getHttpTestFile());
        this.statusCode = 200;
        byte[] data = Files.readAllBytes(file.toPath());
        // Byte data comes back as Base64 text, and anything else is decoded with the settings'
        // charset.
        return this.config.isHttpTestFileIsByteData() ? java.util.Base64.getEncoder().encodeToString(data) : new String(data, charset());
    }

    private ErrorRetryRule retryRule(String text) {
        for (ErrorRetryRule rule : this.config.getErrorRetryRules()) {
            // Rules are tried in order, and the first whose match succeeds on the body decides the
            // retry.
            if (rule.matches(text)) {
                return rule;
            }
        }
        return null;
    }

    private boolean isRetryStatus() {
        for (int code : this.config.getRetryStatusCodes()) {
            if (code == this.statusCode) {
                return true;
            }
        }
        return false;
    }

    /** The HTTP error of the response: its status, and the code and message at the error paths, else its body. */
    private AdoException error(String method, String text) {
        String code = firstAt(text, this.config.getErrorCodePaths());
        String message = firstAt(text, this.config.getErrorMessagePaths());
        // With code "E1" and message "Bad key" the detail is "E1: Bad key". Without a message it
        // is the trimmed body, in either case cut to 500 characters.
        String detail = message != null ? (code != null ? code + ": " : "") + message : text.trim();
        return ErrorFactory.create(this.config.createErrorBuilder(method)
                .format("HTTP protocol error. {0}: {1}", this.statusCode, detail.length() > 500 ? detail.substring(0, 500) : detail)
                .property("http.statuscode", String.valueOf(this.statusCode)).build());
    }

    private static String firstAt(String text, List<String> paths) {
        for (String path : paths) {
            // Paths are tried in order, and the first non-empty value wins.
            String v = ErrorRetryRule.valueAt(text, path);
            if (!StringUtils.isEmpty(v)) {
                return v;
            }
        }
        return null;
    }

    private void log(String message) {
        if (this.config.getListener() != null) {
            // Lines go to both the settings' listener and the events, each at level 3.
            this.config.getListener().log(3, LogCategory.DATA_SOURCE, message);
        }
        if (this.events != null) {
            this.events.onLog(3, message, "Info");
        }
    }

    /** The proxy of the settings, except for the hosts its exceptions name (comma or semicolon separated, * as wildcard). */
    private static class ConfiguredProxy extends ProxySelector {
        private final Proxy proxy;
        private final String[] exceptions;

        ConfiguredProxy(SocketAddress address, String exceptions) {
            this.proxy = new Proxy(Proxy.Type.HTTP, address);
            // A null or empty exceptions string gives no exceptions, so every host uses the proxy.
            this.exceptions = StringUtils.split(exceptions, true, ",;");
        }

        @Override
        public List<Proxy> select(URI uri) {
            for (String e : this.exceptions) {
                // Only dots and "*" are translated, and the whole host must match, so "*.corp"
                // matches "a.corp" but not "corp". A URI without a host always gets the proxy.
                if (uri.getHost() != null && uri.getHost().toLowerCase().matches(e.toLowerCase().replace(".", "\\.").replace("*", ".*"))) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
            }
            return Collections.singletonList(this.proxy);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        }
    }

    /** The trust manager of sslcert "*": any server certificate. */
    private static class AnyCertificate implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * The trust check of a connection with events: the certificate the settings' trust manager
     * accepts or refuses is reported, and accept[0] as the listener leaves it decides.
     */
    private static class ReportedCertificate implements X509TrustManager {
        private final X509TrustManager trust;
        private final ConnectionEvents events;

        ReportedCertificate(X509TrustManager trust, ConnectionEvents events) {
            this.trust = trust;
            this.events = events;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            this.trust.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // The one-element array lets the listener reverse the decision: it can accept a
            // certificate the trust manager refused, or refuse one it passed.
            boolean[] accept = { true };
            String status = "OK";
            try {
                this.trust.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                accept[0] = false;
                status = StringUtils.getMessage(e);
            }
            // Only the first certificate of the chain, the server's own, is reported, with "OK" or
            // the refusal message as status.
            this.events.onServerCertificate(chain[0].getEncoded(), chain[0].getSubjectX500Principal().getName(),
                    chain[0].getIssuerX500Principal().getName(), status, accept);
            if (!accept[0]) {
                throw new CertificateException("The server certificate was not accepted: " + status);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return this.trust.getAcceptedIssuers();
        }
    }

    /**
     * Read by client() and log(), so it must be set before send or execute to take effect.
     */
    private ConnectionEvents events;

    /** Where the exchange reports the server certificate (for its accept) and its log lines. */
    public void setEvents(ConnectionEvents events) {
        this.events = events;
    }

    private DownloadListener listener;
    /**
     * Volatile, so that a cancel from another thread is seen by the read loop.
     */
    private volatile boolean cancelled;

    /** Where execute hands the response body. */
    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    /**
     * GETs the target URL with the settings' Authorization and hands the body's bytes to the
     * listener (at most the transfer data limit, when one is set). An error status is an
     * HttpException with its status in http.statuscode.
     */
    public void execute() throws HttpException {
        try {
            // Only Authorization is added. The settings' other headers, the parameters and the
            // redirect handling of send are not used, so a 3xx body is streamed as is.
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(this.config.getTargetUrl())).GET();
            if (!StringUtils.isEmpty(this.config.getAuthorization())) {
                b.header("Authorization", this.config.getAuthorization());
            }
            HttpResponse<java.io.InputStream> response = client().send(b.build(), HttpResponse.BodyHandlers.ofInputStream());
            this.statusCode = response.statusCode();
            try (java.io.InputStream in = response.body()) {
                if (this.statusCode >= 400) {
                    HttpException e = new HttpException(new IOException("HTTP protocol error. " + this.statusCode + ": "
                            + new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)));
                    e.setProperty("http.statuscode", String.valueOf(this.statusCode));
                    throw e;
                }
                long limit = this.config.getTransferDataLimit();
                long total = 0;
                byte[] buffer = new byte[8192];
                int n;
                // Cancel is checked before each read, so a chunk already read is still delivered.
                // The loop ends when read returns -1 at the end of the stream.
                while (!this.cancelled && (n = in.read(buffer)) > 0) {
                    // The check runs before a chunk is delivered. With a limit of 10000, the first
                    // 8192 bytes are handed over, and the next read would reach 16384, so it
                    // throws.
                    if (limit > 0 && total + n > limit) {
                        throw new IOException("The download is larger than the transfer limit of " + limit + " bytes.");
                    }
                    total += n;
                    if (this.listener != null) {
                        this.listener.onData(buffer, 0, n);
                    }
                }
            }
        } catch (HttpException e) {
            throw e;
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            // Every other failure, including the transfer limit's IOException, is wrapped in an
            // HttpException without a status property.
            throw new HttpException(e);
        }
    }

    /** Stops a running execute after the part it is reading. */
    public void cancel() {
        this.cancelled = true;
    }
}
