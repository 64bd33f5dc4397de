// Stand-in for AWS STS, an AWS API signed with Signature V4, and IAM Roles Anywhere (tests and
// README runs only): an HTTP server on 127.0.0.1 that checks the signature of each request
// against the keys it knows and issues temporary credentials.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The AWS stand-in.
 * <ul>
 * <li>POST / with a form body: STS. AssumeRole and GetSessionToken must be signed (AWS4-HMAC-SHA256)
 * with a known key; GetSessionToken and AssumeRole with a SerialNumber need that MFA device's
 * code as TokenCode; a role with an external id needs it as ExternalId. AssumeRoleWithSAML takes
 * a base64 SAML response whose Role attribute holds the RoleArn,PrincipalArn pair asked for, and
 * AssumeRoleWithWebIdentity a token. Each answers with new temporary credentials for
 * DurationSeconds (3600 when not given) in the STS XML form; errors as STS ErrorResponse XML.</li>
 * <li>POST /sessions: IAM Roles Anywhere CreateSession, signed AWS4-X509-RSA-SHA256 with the key of
 * the X-Amz-X509 certificate, which must be one the stand-in trusts; the reply is the
 * credentialSet JSON.</li>
 * <li>Any other request: an AWS API that checks the request's Signature V4 (key, session token,
 * expiry) and answers with the caller's identity as JSON ({"Arn":..,"AccessKeyId":..}).</li>
 * </ul>
 * Every request is kept in {@link #getReceived()}.
 */
public class AwsStandIn {
    /** One request as received and judged. */
    public static class Received {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String accessKey;
        public final String outcome;

        Received(String method, String path, Map<String, String> params, String accessKey, String outcome) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.accessKey = accessKey;
            this.outcome = outcome;
        }
    }

    /** A key the stand-in accepts: long-term (no token) or temporary. */
    public static class Key {
        public final String accessKey;
        public final String secret;
        public final String token;
        public final Instant expires;
        public final String arn;

        Key(String accessKey, String secret, String token, Instant expires, String arn) {
            this.accessKey = accessKey;
            this.secret = secret;
            this.token = token;
            this.expires = expires;
            this.arn = arn;
        }
    }

    private static class Failure extends Exception {
        final int status;
        final String code;

        Failure(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final HttpServer server;
    private final Map<String, Key> keys = new ConcurrentHashMap<String, Key>();
    private final Map<String, String> mfaCodes = new ConcurrentHashMap<String, String>();
    private final Map<String, String> externalIds = new ConcurrentHashMap<String, String>();
    private final List<X509Certificate> trusted = Collections.synchronizedList(new ArrayList<X509Certificate>());
    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());

    public AwsStandIn(int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.server.createContext("/", this::handle);
    }

    public AwsStandIn start() {
        this.server.start();
        return this;
    }

    public void stop() {
        this.server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/";
    }

    public List<Received> getReceived() {
        return this.received;
    }

    /** A long-term key of a user. */
    public AwsStandIn addUser(String accessKey, String secret, String arn) {
        this.keys.put(accessKey, new Key(accessKey, secret, null, null, arn));
        return this;
    }

    public AwsStandIn addMfaDevice(String serial, String code) {
        this.mfaCodes.put(serial, code);
        return this;
    }

    public AwsStandIn requireExternalId(String roleArn, String externalId) {
        this.externalIds.put(roleArn, externalId);
        return this;
    }

    public AwsStandIn trust(X509Certificate certificate) {
        this.trusted.add(certificate);
        return this;
    }

    /** New temporary credentials of the identity for the seconds given. */
    public Key issue(String arn, int seconds) {
        Key k = new Key("ASIA" + random(16), random(40), random(64), Instant.now().plusSeconds(seconds).truncatedTo(ChronoUnit.SECONDS), arn);
        this.keys.put(k.accessKey, k);
        return k;
    }

    private static String random(int n) {
        String s = "";
        while (s.length() < n) {
            s += UUID.randomUUID().toString().replace("-", "").toUpperCase();
        }
        return s.substring(0, n);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> params = new LinkedHashMap<String, String>();
        String accessKey = null;
        try {
            if ("POST".equals(ex.getRequestMethod()) && "/".equals(path)) {
                params = form(new String(body, StandardCharsets.UTF_8));
                String action = params.getOrDefault("Action", "");
                if (action.equals("AssumeRole") || action.equals("GetSessionToken")) {
                    accessKey = verify(ex, body).accessKey;
                }
                String xml = sts(action, params, accessKey == null ? null : this.keys.get(accessKey));
                this.received.add(new Received(ex.getRequestMethod(), path, params, accessKey, "issued"));
                send(ex, 200, "text/xml", xml);
            } else if ("POST".equals(ex.getRequestMethod()) && "/sessions".equals(path)) {
                String json = createSession(ex, body);
                this.received.add(new Received(ex.getRequestMethod(), path, params, null, "issued"));
                send(ex, 201, "application/json", json);
            } else {
                Key k = verify(ex, body);
                accessKey = k.accessKey;
                this.received.add(new Received(ex.getRequestMethod(), path, params, accessKey, "signed"));
                send(ex, 200, "application/json", "{\"Arn\":\"" + k.arn + "\",\"AccessKeyId\":\"" + k.accessKey + "\",\"Temporary\":"
                        + (k.token != null) + "}");
            }
        } catch (Failure f) {
            this.received.add(new Received(ex.getRequestMethod(), path, params, accessKey, f.code));
            send(ex, f.status, "text/xml", "<ErrorResponse><Error><Type>Sender</Type><Code>" + f.code + "</Code><Message>"
                    + f.getMessage().replace("&", "&amp;").replace("<", "&lt;") + "</Message></Error></ErrorResponse>");
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private String sts(String action, Map<String, String> p, Key caller) throws Exception {
        // DurationSeconds is used as given, with no range check, unlike STS, which refuses values
        // below 900 seconds.
        int seconds = p.containsKey("DurationSeconds") ? Integer.parseInt(p.get("DurationSeconds")) : 3600;
        String arn;
        switch (action) {
            case "AssumeRole": {
                String role = required(p, "RoleArn");
                required(p, "RoleSessionName");
                String extId = this.externalIds.get(role);
                if (extId != null && !extId.equals(p.get("ExternalId"))) {
                    throw new Failure(403, "AccessDenied", "The external id does not match for role " + role + ".");
                }
                checkMfa(p, false);
                arn = assumed(role, p.get("RoleSessionName"));
                break;
            }
            case "GetSessionToken":
                checkMfa(p, true);
                arn = caller.arn;
                break;
            case "AssumeRoleWithSAML":
                arn = saml(required(p, "SAMLAssertion"), required(p, "RoleArn"), required(p, "PrincipalArn"));
                break;
            case "AssumeRoleWithWebIdentity":
                // Only the presence of WebIdentityToken is checked here, whereas STS validates the
                // token with its identity provider.
                required(p, "WebIdentityToken");
                arn = assumed(required(p, "RoleArn"), required(p, "RoleSessionName"));
                break;
            default:
                throw new Failure(400, "InvalidAction", "Could not find operation " + action + ".");
        }
        Key k = issue(arn, seconds);
        return "<" + action + "Response xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\"><" + action + "Result><Credentials>"
                + "<AccessKeyId>" + k.accessKey + "</AccessKeyId><SecretAccessKey>" + k.secret + "</SecretAccessKey><SessionToken>"
                + k.token + "</SessionToken><Expiration>" + k.expires + "</Expiration></Credentials>"
                + (action.equals("GetSessionToken") ? "" : "<AssumedRoleUser><Arn>" + arn + "</Arn></AssumedRoleUser>")
                + "</" + action + "Result></" + action + "Response>";
    }

    private void checkMfa(Map<String, String> p, boolean allowNone) throws Failure {
        String serial = p.get("SerialNumber");
        if (serial == null) {
            return;
        }
        String code = this.mfaCodes.get(serial);
        if (code == null || !code.equals(p.get("TokenCode"))) {
            throw new Failure(403, "AccessDenied", "MultiFactorAuthentication failed with invalid MFA one time pass code.");
        }
    }

    private static String assumed(String roleArn, String session) {
        String account = roleArn.split(":").length > 4 ? roleArn.split(":")[4] : "000000000000";
        return "arn:aws:sts::" + account + ":assumed-role/" + roleArn.substring(roleArn.lastIndexOf('/') + 1) + "/" + session;
    }

    /** The assumed role of a SAML response that names the pair. */
    private static String saml(String assertion, String roleArn, String principalArn) throws Exception {
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            // The SAML response is only decoded and parsed; its XML signature is never checked,
            // unlike STS, which refuses an assertion whose signature does not validate.
            doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(assertion)));
        } catch (Exception e) {
            throw new Failure(400, "MalformedPolicyDocument", "Invalid SAML response.");
        }
        // The session part of the assumed-role ARN is taken from NameID here, whereas STS takes it
        // from the assertion's RoleSessionName attribute.
        String subject = text(doc, "NameID");
        NodeList attributes = doc.getElementsByTagNameNS("*", "Attribute");
        for (int i = 0; i < attributes.getLength(); i++) {
            Element a = (Element) attributes.item(i);
            if (!"https://aws.amazon.com/SAML/Attributes/Role".equals(a.getAttribute("Name"))) {
                continue;
            }
            NodeList values = a.getElementsByTagNameNS("*", "AttributeValue");
            for (int j = 0; j < values.getLength(); j++) {
                List<String> pair = List.of(values.item(j).getTextContent().trim().split("\\s*,\\s*"));
                if (pair.contains(roleArn) && pair.contains(principalArn)) {
                    return assumed(roleArn, subject);
                }
            }
        }
        throw new Failure(403, "AccessDenied", "The SAML response does not allow role " + roleArn + ".");
    }

    private static String text(Document doc, String localName) {
        NodeList l = doc.getElementsByTagNameNS("*", localName);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    private static String required(Map<String, String> p, String name) throws Failure {
        String v = p.get(name);
        if (v == null || v.isEmpty()) {
            throw new Failure(400, "MissingParameter", "The request must contain the parameter " + name + ".");
        }
        return v;
    }

    /** The key that signed the request (AWS4-HMAC-SHA256), after checking the signature, token and expiry. */
    private Key verify(HttpExchange ex, byte[] body) throws Exception {
        Matcher m = Pattern.compile("AWS4-HMAC-SHA256 Credential=([^/]+)/(\\d{8})/([^/]+)/([^/]+)/aws4_request, SignedHeaders=([^,]+), Signature=([0-9a-f]+)")
                .matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        if (!m.matches()) {
            throw new Failure(403, "MissingAuthenticationToken", "Request is missing Authentication Token");
        }
        Key k = this.keys.get(m.group(1));
        if (k == null) {
            throw new Failure(403, "InvalidClientTokenId", "The security token included in the request is invalid.");
        }
        if (k.token != null && !k.token.equals(ex.getRequestHeaders().getFirst("X-Amz-Security-Token"))) {
            throw new Failure(403, "InvalidClientTokenId", "The security token included in the request is invalid.");
        }
        // Only the key's expiry is checked. The request's X-Amz-Date is not compared with the
        // clock or with the scope date, while AWS refuses requests whose time is too far from its
        // own.
        if (k.expires != null && Instant.now().isAfter(k.expires)) {
            throw new Failure(403, "ExpiredToken", "The security token included in the request is expired");
        }
        String date = ex.getRequestHeaders().getFirst("X-Amz-Date");
        String scope = m.group(2) + "/" + m.group(3) + "/" + m.group(4) + "/aws4_request";
        String toSign = "AWS4-HMAC-SHA256\n" + date + "\n" + scope + "\n" + hex(sha256(canonical(ex, m.group(5), body)));
        byte[] key = hmac(("AWS4" + k.secret).getBytes(StandardCharsets.UTF_8), m.group(2));
        key = hmac(hmac(hmac(key, m.group(3)), m.group(4)), "aws4_request");
        if (!hex(hmac(key, toSign)).equals(m.group(6))) {
            throw new Failure(403, "SignatureDoesNotMatch", "The request signature we calculated does not match the signature you provided.");
        }
        return k;
    }

    private static byte[] canonical(HttpExchange ex, String signedHeaders, byte[] body) throws Exception {
        StringBuilder sb = new StringBuilder(ex.getRequestMethod()).append('\n');
        String path = ex.getRequestURI().getRawPath();
        sb.append(path == null || path.isEmpty() ? "/" : path).append('\n');
        List<String> query = new ArrayList<String>();
        if (ex.getRequestURI().getRawQuery() != null) {
            for (String q : ex.getRequestURI().getRawQuery().split("&")) {
                // Query pairs are sorted as raw name=value strings and are not re-encoded, and the
                // path is used as sent. Signature V4 instead URI-encodes each name and value and
                // sorts by name.
                query.add(q.contains("=") ? q : q + "=");
            }
        }
        Collections.sort(query);
        sb.append(String.join("&", query)).append('\n');
        for (String h : signedHeaders.split(";")) {
            sb.append(h).append(':').append(String.valueOf(ex.getRequestHeaders().getFirst(h)).trim()).append('\n');
        }
        sb.append('\n').append(signedHeaders).append('\n').append(hex(sha256(body)));
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Roles Anywhere CreateSession: the certificate, its signature and the session asked for. */
    private String createSession(HttpExchange ex, byte[] body) throws Exception {
        Matcher m = Pattern.compile("AWS4-X509-RSA-SHA256 Credential=(\\d+)/(\\d{8})/([^/]+)/rolesanywhere/aws4_request, SignedHeaders=([^,]+), Signature=([0-9a-f]+)")
                .matcher(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
        String x509 = ex.getRequestHeaders().getFirst("X-Amz-X509");
        if (!m.matches() || x509 == null) {
            throw new Failure(403, "AccessDeniedException", "The request is not signed with a certificate.");
        }
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(x509)));
        // The signing certificate itself must have been passed to trust, whereas Roles Anywhere
        // checks that the certificate chains to a trust anchor's CA.
        if (!this.trusted.contains(cert) || !cert.getSerialNumber().toString().equals(m.group(1))) {
            throw new Failure(403, "AccessDeniedException", "Untrusted signing certificate.");
        }
        String toSign = "AWS4-X509-RSA-SHA256\n" + ex.getRequestHeaders().getFirst("X-Amz-Date") + "\n" + m.group(2) + "/" + m.group(3)
                + "/rolesanywhere/aws4_request\n" + hex(sha256(canonical(ex, m.group(4), body)));
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initVerify(cert.getPublicKey());
        s.update(toSign.getBytes(StandardCharsets.UTF_8));
        if (!s.verify(hexBytes(m.group(5)))) {
            throw new Failure(403, "AccessDeniedException", "Signature validation failed.");
        }
        String json = new String(body, StandardCharsets.UTF_8);
        // Only roleArn and durationSeconds are read from the body. The profileArn and
        // trustAnchorArn that CreateSession requires are neither read nor checked.
        String role = member(json, "roleArn");
        String seconds = member(json, "durationSeconds");
        String subject = cert.getSubjectX500Principal().getName();
        String arn = assumed(role, cert.getSerialNumber().toString());
        Key k = issue(arn, seconds == null ? 3600 : Integer.parseInt(seconds));
        return "{\"credentialSet\":[{\"assumedRoleUser\":{\"arn\":\"" + arn + "\",\"assumedRoleId\":\"AROA" + random(16) + "\"},"
                + "\"credentials\":{\"accessKeyId\":\"" + k.accessKey + "\",\"secretAccessKey\":\"" + k.secret + "\",\"sessionToken\":\"" + k.token
                + "\",\"expiration\":\"" + k.expires + "\"},\"packedPolicySize\":0,\"roleArn\":\"" + role + "\",\"sourceIdentity\":\""
                + subject + "\"}],\"subjectArn\":\"arn:aws:rolesanywhere:us-east-1:000000000000:subject/" + cert.getSerialNumber() + "\"}";
    }

    private static String member(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|(\\d+))").matcher(json);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : null;
    }

    static Map<String, String> form(String body) {
        Map<String, String> p = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static byte[] hmac(byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static byte[] hexBytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * Starts the stand-in: port, then access key, secret and ARN of one user; optionally an MFA device's serial and code,
     * a role and the external id it requires, and a PKCS#12 file and its password (its first certificate is trusted).
     */
    public static void main(String[] args) throws Exception {
        AwsStandIn s = new AwsStandIn(Integer.parseInt(args[0]));
        if (args.length >= 4) {
            s.addUser(args[1], args[2], args[3]);
        }
        if (args.length >= 6) {
            s.addMfaDevice(args[4], args[5]);
        }
        if (args.length >= 8) {
            s.requireExternalId(args[6], args[7]);
        }
        if (args.length >= 10) {
            java.security.KeyStore ks = java.security.KeyStore.getInstance(new java.io.File(args[8]), args[9].toCharArray());
            s.trust((X509Certificate) ks.getCertificate(ks.aliases().nextElement()));
        }
        s.start();
        System.out.println("AWS stand-in (STS, signed API, Roles Anywhere) on " + s.getUrl());
    }
}
