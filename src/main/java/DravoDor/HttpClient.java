/*
 * Runs an HTTP GET through java.net.http and streams the response body to a StreamListener in
 * chunks of at most 8192 bytes. Settings stored by config under lowercase keys are read by get
 * when it builds the request, so they must be set before get is called; the same applies to
 * setMode and setSecurityMode. The listener sees onStart, then the onData calls, then onEnd; an
 * error status produces onError instead of onEnd. getStatusCode reports the status of the last
 * response received.
 */
package DravoDor;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A GET client on java.net.http that hands the body to its listener in parts. Settings are given
 * as "name=value" through config (useragent, range, timeout); config("name") reads one back. In
 * security mode 1 a server certificate the JDK does not trust is offered to the listener, which
 * may accept it.
 */
public class HttpClient {
    private final StreamListener listener;
    private final Map<String, String> settings = new HashMap<String, String>();
    /**
     * Passed unchanged to the listener's onStart and onEnd.
     */
    private int mode;
    private int securityMode;
    /**
     * Zero until a response arrives, and kept from the previous call if a later get fails before
     * the response.
     */
    private int statusCode;

    public HttpClient(StreamListener listener) {
        this.listener = listener;
    }

    /** "name=value" sets a setting and gives ""; "name" gives its value ("" when not set). */
    public String config(String setting) {
        // The split is at the first '=', so "a=b=c" stores "b=c" under key "a"; for example, "
        // Timeout = 30 " stores "30" under "timeout".
        int eq = setting.indexOf('=');
        if (eq < 0) {
            return StringUtils.defaultIfNull(settings.get(setting.trim().toLowerCase()), "");
        }
        settings.put(setting.substring(0, eq).trim().toLowerCase(), setting.substring(eq + 1).trim());
        return "";
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setSecurityMode(int securityMode) {
        this.securityMode = securityMode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** GETs the URL; the body goes to the listener's onData. An error status is an HttpException. */
    public void get(String url) throws HttpException {
        try {
            // A fresh client is built on every call, so a changed security mode takes effect on
            // the next get.
            java.net.http.HttpClient.Builder builder = java.net.http.HttpClient.newBuilder()
                    .followRedirects(java.net.http.HttpClient.Redirect.NORMAL);
            if (securityMode == 1) {
                builder.sslContext(listenerContext());
            }
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).GET();
            // A missing, unparsable or non-positive timeout sets no request timeout.
            int timeout = StringUtils.toInt(settings.get("timeout"), 0);
            if (timeout > 0) {
                request.timeout(Duration.ofSeconds(timeout));
            }
            if (!StringUtils.isEmpty(settings.get("useragent"))) {
                request.header("User-Agent", settings.get("useragent"));
            }
            if (!StringUtils.isEmpty(settings.get("range"))) {
                // A range of "100-" is sent as "Range: bytes=100-".
                request.header("Range", "bytes=" + settings.get("range"));
            }
            // onStart runs before the connection is made, so it also fires for a request that then
            // fails.
            listener.onStart(mode);
            HttpResponse<InputStream> response = builder.build().send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
            statusCode = response.statusCode();
            try (InputStream in = response.body()) {
                if (statusCode >= 400) {
                    // The whole error body is read as UTF-8 and given to onError; the IOException
                    // below is then wrapped as an HttpException by the last catch.
                    String detail = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                    listener.onError(statusCode, detail);
                    throw new java.io.IOException("HTTP protocol error. " + statusCode + ": " + detail);
                }
                byte[] buffer = new byte[8192];
                long total = 0;
                int n;
                // The buffer is reused on each read, so each onData call gets its own copy trimmed
                // to n bytes; total is the running byte count.
                while ((n = in.read(buffer)) > 0) {
                    total += n;
                    listener.onData(n, total, 0, java.util.Arrays.copyOf(buffer, n));
                }
            }
            listener.onEnd(mode);
        } catch (HttpException e) {
            // Rethrown as is so that an HttpException raised by the listener is not wrapped again.
            throw e;
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new HttpException(e);
        } catch (Exception e) {
            throw new HttpException(e);
        }
    }

    private SSLContext listenerContext() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the JDK's default trusted certificates.
        tmf.init((KeyStore) null);
        final X509TrustManager system = (X509TrustManager) tmf.getTrustManagers()[0];
        TrustManager asking = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                system.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    system.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    // The one-element array is an out parameter that the listener sets to true to
                    // accept the certificate.
                    boolean[] accept = new boolean[] { false };
                    listener.grantAccess(chain[0].getEncoded(), chain[0].getSubjectX500Principal().getName(),
                            chain[0].getIssuerX500Principal().getName(), e.getMessage(), accept);
                    if (!accept[0]) {
                        // The original failure is rethrown unless the listener accepted the leaf
                        // certificate, chain[0].
                        throw e;
                    }
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return system.getAcceptedIssuers();
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are given, so this context presents no client certificate.
        context.init(null, new TrustManager[] { asking }, null);
        return context;
    }
}
