// Stand-in for the OAuth sign-in services (tests and README runs only): an HTTP server on
// 127.0.0.1 with the OAuth 2.0 authorize and token endpoints and the OAuth 1.0 request token,
// authorize and access token endpoints. It issues codes and tokens for the grants it receives
// and checks the code, refresh token, client secret or client assertion, PKCE verifier and
// signatures it issued; and the managed-identity token endpoint of Azure's instance metadata.
// It serves HTTP, or HTTPS on a self-signed key that keytool makes.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The OAuth stand-in, for one client (id and secret) and one user (name and password).
 * <ul>
 * <li>{@code GET /authorize} (OAuth 2.0): redirects to redirect_uri with a new code and the state;
 * the code remembers the client and the PKCE challenge.</li>
 * <li>{@code POST /token} (or any path ending in /token, as Azure AD's {@code /TENANT/oauth2/v2.0/token}): grant_type authorization_code (code, and code_verifier when the code
 * had a challenge), refresh_token, client_credentials, password; the client by client_id and
 * client_secret, HTTP Basic, or a client assertion (RS256 JWT signed by the key of the certificate
 * given, x5t its thumbprint, iss the client, not expired). Answers {"access_token","token_type","expires_in","refresh_token"}
 * or a 400 {"error":...}.</li>
 * <li>{@code POST /request_token}, {@code GET /authorize1?oauth_token=}, {@code POST /access_token}
 * (OAuth 1.0, HMAC-SHA1, HMAC-SHA256 or PLAINTEXT signatures checked).</li>
 * <li>{@code GET /metadata/identity/oauth2/token?resource=} with {@code Metadata: true}: the
 * managed-identity endpoint of Azure's instance metadata service, a token for the resource.</li>
 * <li>{@code GET /api/...}: a protected JSON resource that needs {@code Authorization: Bearer} with
 * a token it issued and that has not expired.</li>
 * </ul>
 */
public class OAuthStandIn {
    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final String user;
    private final String password;
    private int expiresIn = 3600;
    private X509Certificate certificate;
    private X509Certificate serverCertificate;
    private final Map<String, String[]> codes = new ConcurrentHashMap<String, String[]>();
    private final Map<String, Long> tokens = new ConcurrentHashMap<String, Long>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();
    private final Map<String, String> tempSecrets = new ConcurrentHashMap<String, String>();
    private final Map<String, String> verifiers = new ConcurrentHashMap<String, String>();
    private final Map<String, String> tokenSecrets = new ConcurrentHashMap<String, String>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public OAuthStandIn(int port, String clientId, String clientSecret, String user, String password) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.user = user;
        this.password = password;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this::handle);
    }

    /** The stand-in over HTTPS, on a self-signed key for 127.0.0.1 that the JDK's keytool makes in the folder. */
    public OAuthStandIn(int port, String clientId, String clientSecret, String user, String password, File keyFolder) throws Exception {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.user = user;
        this.password = password;
        File keystore = new File(keyFolder, "oauth-standin.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-alias", "oauth", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, "standin".toCharArray());
        }
        this.serverCertificate = (X509Certificate) ks.getCertificate("oauth");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        this.server = https;
        this.server.createContext("/", this::handle);
    }

    /** The certificate the stand-in serves HTTPS with (null over HTTP). */
    public X509Certificate getServerCertificate() {
        return this.serverCertificate;
    }

    /** The certificate whose key signs the client assertions (RS256 JWT, x5t its thumbprint) that stand for the client secret. */
    public OAuthStandIn setCertificate(X509Certificate certificate) {
        this.certificate = certificate;
        return this;
    }

    /** The lifetime in seconds of the tokens issued from now on (0 or less: already expired). */
    public OAuthStandIn setExpiresIn(int seconds) {
        this.expiresIn = seconds;
        return this;
    }

    /** Whether the access token is one this stand-in issued and has not expired. */
    public boolean isIssued(String token) {
        Long exp = this.tokens.get(token);
        return exp != null && exp >= System.currentTimeMillis();
    }

    public OAuthStandIn start() {
        this.server.start();
        return this;
    }

    public void stop() {
        this.server.stop(0);
    }

    public String getUrl() {
        return (this.serverCertificate != null ? "https" : "http") + "://127.0.0.1:" + this.server.getAddress().getPort();
    }

    /** Each request received: method, path and query, the Authorization header and the body. */
    public List<String> getReceived() {
        return new ArrayList<String>(this.received);
    }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String path = ex.getRequestURI().getPath();
        this.received.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " auth=" + auth + " body=" + body);
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        Map<String, String> f = form(body);
        try {
            if (path.equals("/authorize")) {
                if (!this.clientId.equals(q.get("client_id"))) {
                    send(ex, 400, "text/plain", "unknown client_id");
                    return;
                }
                String code = UUID.randomUUID().toString();
                this.codes.put(code, new String[] { q.get("code_challenge"), q.get("redirect_uri") });
                redirect(ex, q.get("redirect_uri"), "code=" + code + (q.get("state") == null ? "" : "&state=" + enc(q.get("state"))));
            } else if (path.equals("/metadata/identity/oauth2/token")) {
                if (!"true".equals(ex.getRequestHeaders().getFirst("Metadata")) || q.get("resource") == null) {
                    send(ex, 400, "application/json", "{\"error\":\"invalid_request\"}");
                    return;
                }
                String token = UUID.randomUUID().toString();
                this.tokens.put(token, System.currentTimeMillis() + this.expiresIn * 1000L);
                send(ex, 200, "application/json", "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":\"" + this.expiresIn
                        + "\",\"resource\":\"" + q.get("resource") + "\"}");
            } else if (path.endsWith("/token")) {
                token(ex, f, auth);
            } else if (path.equals("/request_token")) {
                checkSignature(ex, auth, null);
                String t = UUID.randomUUID().toString();
                this.tempSecrets.put(t, UUID.randomUUID().toString());
                send(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + t + "&oauth_token_secret=" + this.tempSecrets.get(t)
                        + "&oauth_callback_confirmed=true");
            } else if (path.equals("/authorize1")) {
                String t = q.get("oauth_token");
                if (t == null || !this.tempSecrets.containsKey(t)) {
                    send(ex, 400, "text/plain", "unknown oauth_token");
                    return;
                }
                String v = UUID.randomUUID().toString();
                this.verifiers.put(t, v);
                send(ex, 200, "text/plain", "oauth_token=" + t + "&oauth_verifier=" + v);
            } else if (path.equals("/access_token")) {
                Map<String, String> o = checkSignature(ex, auth, this.tempSecrets);
                String t = o.get("oauth_token");
                if (t == null || !o.getOrDefault("oauth_verifier", "").equals(this.verifiers.remove(t))) {
                    throw new IllegalStateException("the oauth_verifier is not the one issued");
                }
                this.tempSecrets.remove(t);
                String token = UUID.randomUUID().toString();
                this.tokenSecrets.put(token, UUID.randomUUID().toString());
                send(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret=" + this.tokenSecrets.get(token));
            } else if (path.startsWith("/api/")) {
                Long exp = auth != null && auth.startsWith("Bearer ") ? this.tokens.get(auth.substring(7)) : null;
                if (exp == null || exp < System.currentTimeMillis()) {
                    send(ex, 401, "application/json", "{\"error\":\"invalid_token\"}");
                    return;
                }
                send(ex, 200, "application/json", "{\"items\":[{\"id\":1,\"name\":\"one\"},{\"id\":2,\"name\":\"two\"}]}");
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (IllegalStateException e) {
            send(ex, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"" + e.getMessage() + "\"}");
        }
    }

    private void token(HttpExchange ex, Map<String, String> f, String auth) throws IOException {
        String id = f.get("client_id");
        String secret = f.get("client_secret");
        if (auth != null && auth.startsWith("Basic ")) {
            String[] p = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            id = p[0];
            secret = p.length > 1 ? p[1] : "";
        }
        String grant = f.getOrDefault("grant_type", "");
        boolean clientOk = this.clientId.equals(id) && this.clientSecret.equals(secret);
        if ("urn:ietf:params:oauth:client-assertion-type:jwt-bearer".equals(f.get("client_assertion_type"))) {
            clientOk = assertionOk(f.getOrDefault("client_assertion", ""));
        }
        switch (grant) {
        case "authorization_code": {
            String[] c = this.codes.remove(f.getOrDefault("code", ""));
            if (c == null) {
                throw new IllegalStateException("the code is not one issued");
            }
            if (c[0] != null && !c[0].equals(challenge(f.get("code_verifier")))) {
                throw new IllegalStateException("the code_verifier does not match the code_challenge");
            }
            if (c[0] == null && !clientOk) {
                throw new IllegalStateException("the client secret is wrong");
            }
            break;
        }
        case "refresh_token":
            if (this.refreshTokens.remove(f.getOrDefault("refresh_token", "")) == null) {
                throw new IllegalStateException("the refresh_token is not one issued");
            }
            break;
        case "client_credentials":
            if (!clientOk) {
                throw new IllegalStateException("the client secret is wrong");
            }
            break;
        case "password":
            if (!this.user.equals(f.get("username")) || !this.password.equals(f.get("password"))) {
                throw new IllegalStateException("the user name or password is wrong");
            }
            break;
        default:
            throw new IllegalStateException("unsupported grant_type " + grant);
        }
        String token = UUID.randomUUID().toString();
        this.tokens.put(token, System.currentTimeMillis() + this.expiresIn * 1000L);
        String refresh = UUID.randomUUID().toString();
        this.refreshTokens.put(refresh, token);
        send(ex, 200, "application/json", "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":" + this.expiresIn
                + (grant.equals("client_credentials") ? "" : ",\"refresh_token\":\"" + refresh + "\"") + "}");
    }

    /** Whether the JWT is signed RS256 by the certificate's key, names it by x5t, is issued by the client and has not expired. */
    private boolean assertionOk(String jwt) {
        String[] p = jwt.split("\\.");
        if (this.certificate == null || p.length != 3) {
            return false;
        }
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(this.certificate.getPublicKey());
            s.update((p[0] + "." + p[1]).getBytes(StandardCharsets.US_ASCII));
            if (!s.verify(Base64.getUrlDecoder().decode(p[2]))) {
                throw new IllegalStateException("the client assertion's signature is wrong");
            }
            String header = new String(Base64.getUrlDecoder().decode(p[0]), StandardCharsets.UTF_8);
            String claims = new String(Base64.getUrlDecoder().decode(p[1]), StandardCharsets.UTF_8);
            String x5t = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-1").digest(this.certificate.getEncoded()));
            Matcher exp = Pattern.compile("\"exp\":(\\d+)").matcher(claims);
            return header.contains("\"alg\":\"RS256\"") && header.contains("\"x5t\":\"" + x5t + "\"") && claims.contains("\"iss\":\"" + this.clientId + "\"")
                    && exp.find() && Long.parseLong(exp.group(1)) * 1000L > System.currentTimeMillis();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("the client assertion cannot be checked: " + e);
        }
    }

    /** The oauth_ parameters of the header, when its signature is right for the consumer secret and the token's secret. */
    private Map<String, String> checkSignature(HttpExchange ex, String auth, Map<String, String> secrets) {
        if (auth == null || !auth.startsWith("OAuth ")) {
            throw new IllegalStateException("no OAuth header");
        }
        Map<String, String> o = new TreeMap<String, String>();
        for (String part : auth.substring(6).split(",")) {
            String[] kv = part.trim().split("=", 2);
            o.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), StandardCharsets.UTF_8));
        }
        if (!this.clientId.equals(o.get("oauth_consumer_key"))) {
            throw new IllegalStateException("unknown oauth_consumer_key");
        }
        String tokenSecret = "";
        if (secrets != null) {
            tokenSecret = secrets.get(o.getOrDefault("oauth_token", ""));
            if (tokenSecret == null) {
                throw new IllegalStateException("unknown oauth_token");
            }
        }
        String sig = o.remove("oauth_signature");
        String key = enc(this.clientSecret) + "&" + enc(tokenSecret);
        String method = o.get("oauth_signature_method");
        String expected;
        if ("PLAINTEXT".equals(method)) {
            expected = key;
        } else {
            StringBuilder ps = new StringBuilder();
            for (Map.Entry<String, String> e : o.entrySet()) {
                ps.append(ps.length() > 0 ? "&" : "").append(enc(e.getKey())).append('=').append(enc(e.getValue()));
            }
            String url = getUrl() + ex.getRequestURI().getPath();
            String base = ex.getRequestMethod() + "&" + enc(url) + "&" + enc(ps.toString());
            String alg = "HMAC-SHA256".equals(method) ? "HmacSHA256" : "HmacSHA1";
            try {
                Mac mac = Mac.getInstance(alg);
                mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), alg));
                expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage());
            }
        }
        if (!expected.equals(sig)) {
            throw new IllegalStateException("the signature is wrong");
        }
        return o;
    }

    private static String challenge(String verifier) {
        if (verifier == null) {
            return null;
        }
        try {
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                String[] kv = pair.split("=", 2);
                m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return m;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static void redirect(HttpExchange ex, String to, String query) throws IOException {
        ex.getResponseHeaders().add("Location", to + (to.indexOf('?') < 0 ? "?" : "&") + query);
        ex.sendResponseHeaders(302, -1);
        ex.close();
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    /** Runs the stand-in: OAuthStandIn [port [clientId clientSecret user password]]. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8097;
        OAuthStandIn s = args.length > 4 ? new OAuthStandIn(port, args[1], args[2], args[3], args[4])
                : new OAuthStandIn(port, "client1", "secret1", "alice", "pw1");
        if (args.length > 6) {
            // The client's certificate: a PKCS#12 file and its password; the first entry's certificate.
            java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
            try (java.io.InputStream in = new java.io.FileInputStream(args[5])) {
                ks.load(in, args[6].toCharArray());
            }
            s.setCertificate((X509Certificate) ks.getCertificate(ks.aliases().nextElement()));
        }
        s.start();
        System.out.println("OAuth stand-in at " + s.getUrl());
    }
}
