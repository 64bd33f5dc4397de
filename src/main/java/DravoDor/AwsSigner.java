/*
 * Builds the AWS Signature Version 4 headers for one HTTP request. sign collects the headers to
 * sign and the credential scope, passes them to canonicalRequest, and hashes the result into the
 * string to sign. It then derives the signing key by chained HMACs from the secret key through
 * date, region, service and "aws4_request". The sha256, hmac and hex helpers serve both steps, and
 * crypto provider failures are wrapped by ErrorFactory. The fields are final, so one signer can
 * sign many requests.
 */
package DravoDor;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs HTTP requests with AWS Signature Version 4 (AWS4-HMAC-SHA256): the signed headers are
 * host, x-amz-date and, with temporary credentials, x-amz-security-token.
 */
public class AwsSigner {
    private final String accessKey;
    private final String secretKey;
    private final String sessionToken;
    private final String region;
    private final String service;

    /** An empty region signs for us-east-1, the region of the global endpoints. */
    public AwsSigner(String accessKey, String secretKey, String sessionToken, String region, String service) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.sessionToken = sessionToken;
        // The default is set once here, so the scope and the key derivation always use the same
        // region.
        this.region = StringUtils.defaultIfEmpty(region, "us-east-1");
        this.service = service;
    }

    /**
     * The headers to add to the request: X-Amz-Date, X-Amz-Security-Token (with a session token)
     * and Authorization. amzDate is the request time (yyyyMMdd'T'HHmmss'Z'), or null for now.
     */
    public Map<String, String> sign(String method, String url, byte[] body, String amzDate) throws AuthException {
        // This check runs first, so no signature is built from a missing key.
        if (StringUtils.isEmpty(this.accessKey) || StringUtils.isEmpty(this.secretKey)) {
            throw ErrorFactory.create(ErrorCategory.AWS, "An Access Key and a Secret Key are needed to sign the request.");
        }
        // A caller-given amzDate is used unchanged, and its first eight characters must be the
        // yyyyMMdd day, because the scope and the key derivation both cut them off.
        String date = StringUtils.isEmpty(amzDate) ? Clock.fromMillis(System.currentTimeMillis(), true).format("yyyyMMdd'T'HHmmss'Z'") : amzDate;
        URI uri = URI.create(url);
        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("host", uri.getPort() < 0 ? uri.getHost() : uri.getHost() + ":" + uri.getPort());
        headers.put("x-amz-date", date);
        if (!StringUtils.isEmpty(this.sessionToken)) {
            headers.put("x-amz-security-token", this.sessionToken);
        }
        // The insertion order (host, x-amz-date, x-amz-security-token) is already sorted, which
        // the signed-headers list requires; adding a header out of order would break the
        // signature.
        String signedHeaders = String.join(";", headers.keySet());
        // For example: day/us-east-1/execute-api/aws4_request.
        String scope = date.substring(0, 8) + "/" + this.region + "/" + this.service + "/aws4_request";
        String canonical = canonicalRequest(method, uri, headers, body);
        String toSign = "AWS4-HMAC-SHA256\n" + date + "\n" + scope + "\n" + hex(sha256(canonical.getBytes(StandardCharsets.UTF_8)));
        byte[] key = hmac(("AWS4" + this.secretKey).getBytes(StandardCharsets.UTF_8), date.substring(0, 8));
        // The HMAC chain must follow the same order as the scope parts: day, region, service, then
        // the fixed terminator.
        key = hmac(hmac(hmac(key, this.region), this.service), "aws4_request");
        Map<String, String> result = new LinkedHashMap<String, String>();
        result.put("X-Amz-Date", date);
        if (!StringUtils.isEmpty(this.sessionToken)) {
            result.put("X-Amz-Security-Token", this.sessionToken);
        }
        result.put("Authorization", "AWS4-HMAC-SHA256 Credential=" + this.accessKey + "/" + scope + ", SignedHeaders=" + signedHeaders
                + ", Signature=" + hex(hmac(key, toSign)));
        return result;
    }

    /** The canonical request of Signature Version 4 over the headers given (lower-case names, in order). */
    public static String canonicalRequest(String method, URI uri, Map<String, String> headers, byte[] body) {
        StringBuilder sb = new StringBuilder(method.toUpperCase()).append('\n');
        String path = uri.getRawPath();
        sb.append(StringUtils.isEmpty(path) ? "/" : path).append('\n');
        List<String> query = new ArrayList<String>();
        if (!StringUtils.isEmpty(uri.getRawQuery())) {
            for (String p : uri.getRawQuery().split("&")) {
                // A bare parameter gets an empty value, so "a&b=2" becomes "a=" and "b=2"; pairs
                // are sorted as raw strings and are not re-encoded.
                query.add(p.contains("=") ? p : p + "=");
            }
        }
        Collections.sort(query);
        sb.append(String.join("&", query)).append('\n');
        for (Map.Entry<String, String> h : headers.entrySet()) {
            // Values are trimmed, but names are written as given, so callers must pass lower-case
            // names.
            sb.append(h.getKey()).append(':').append(h.getValue().trim()).append('\n');
        }
        // The extra newline ends the header block before the signed-header list.
        sb.append('\n').append(String.join(";", headers.keySet())).append('\n');
        // A null body is hashed as an empty body.
        sb.append(hex(sha256(body == null ? new byte[0] : body)));
        return sb.toString();
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw ErrorFactory.wrap(e);
        }
    }

    static byte[] hmac(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw ErrorFactory.wrap(e);
        }
    }

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // Each byte becomes two lower-case hex digits, and negative bytes print unsigned, so
            // -1 gives ff.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
