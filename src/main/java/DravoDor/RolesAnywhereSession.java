/*
 * Calls the Roles Anywhere sessions endpoint to exchange an X.509 identity for temporary role
 * credentials. It builds a JSON body from the request settings and signs a canonical form of the
 * request with the identity's key. It sends the request through HttpCall with copied connection
 * settings and parses the reply into AssumedRoleCredentials. The call is closed even when sending
 * or parsing fails.
 */
package DravoDor;

import java.net.URI;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * IAM Roles Anywhere CreateSession: a request signed with the certificate's key
 * (AWS4-X509-RSA-SHA256) for the role (AWSRoleARN), profile (AWSProfileARN) and trust anchor
 * (AWSTrustAnchorARN). The endpoint is RolesAnywhereEndpointOverride, else the region's.
 */
public final class RolesAnywhereSession {
    private RolesAnywhereSession() {
    }

    public static AssumedRoleCredentials assumeRole(RequestContext context, RolesAnywhereIdentity identity) throws AuthException {
        String region = AwsRegions.normalize(StringUtils.defaultIfEmpty(context.getProperty("AWSRegion"), context.getProperty("Region")));
        String endpoint = StringUtils.defaultIfEmpty(context.getProperty("RolesAnywhereEndpointOverride"),
                "https://rolesanywhere." + AwsRegions.getDomainSuffix(region));
        // Trailing slashes are dropped before /sessions is added, so an override ending in '/'
        // still yields a single slash.
        String url = endpoint.replaceAll("/+$", "") + "/sessions";
        // durationSeconds defaults to 3600 through StringUtils.toInt when TemporaryTokenDuration
        // is not given. roleArn falls back to RoleARN.
        String body = "{\"durationSeconds\":" + StringUtils.toInt(context.getProperty("TemporaryTokenDuration"), 3600)
                + ",\"profileArn\":\"" + JsonEscape.escape(StringUtils.defaultIfEmpty(context.getProperty("AWSProfileARN"), ""))
                + "\",\"roleArn\":\"" + JsonEscape.escape(StringUtils.defaultIfEmpty(context.getProperty("AWSRoleARN"), context.getProperty("RoleARN")))
                + "\",\"trustAnchorArn\":\"" + JsonEscape.escape(StringUtils.defaultIfEmpty(context.getProperty("AWSTrustAnchorARN"), "")) + "\"}";
        String date = Clock.fromMillis(System.currentTimeMillis(), true).format("yyyyMMdd'T'HHmmss'Z'");
        String x509;
        try {
            x509 = Base64.getEncoder().encodeToString(identity.getCertificate().getEncoded());
        } catch (Exception e) {
            throw ErrorFactory.wrap(e);
        }
        URI uri = URI.create(url);
        Map<String, String> headers = new LinkedHashMap<String, String>();
        // The host value carries the port only when the URI names one; an endpoint with port 8443
        // gives the host followed by ':8443'.
        headers.put("host", uri.getPort() < 0 ? uri.getHost() : uri.getHost() + ":" + uri.getPort());
        headers.put("x-amz-date", date);
        headers.put("x-amz-x509", x509);
        // The scope's date is the first eight characters of the timestamp, its yyyyMMdd part. With
        // no region, the scope names us-east-1.
        String scope = date.substring(0, 8) + "/" + StringUtils.defaultIfEmpty(region, "us-east-1") + "/rolesanywhere/aws4_request";
        String canonical = AwsSigner.canonicalRequest("POST", uri, headers, body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        String toSign = "AWS4-X509-RSA-SHA256\n" + date + "\n" + scope + "\n"
                + AwsSigner.hex(AwsSigner.sha256(canonical.getBytes(java.nio.charset.StandardCharsets.UTF_8)));

        PropertyBag bag = ParameterFactory.create();
        // The context's settings are copied, then authscheme, user and password are removed, so
        // those are not carried into this call's settings.
        SettingsCopier.copy(bag, context);
        bag.remove("authscheme");
        bag.remove("user");
        bag.remove("password");
        HttpRequestSettings config = new HttpRequestSettings(bag, context.getHttpLogger());
        config.setTargetUrl(url);
        config.setContentType("application/json");
        config.setAccept("application/json");
        config.setHeader("X-Amz-Date", date);
        config.setHeader("X-Amz-X509", x509);
        // SignedHeaders lists the lowercase header names in the map's insertion order,
        // host;x-amz-date;x-amz-x509, the same headers the canonical request was built from.
        config.setHeader("Authorization", "AWS4-X509-RSA-SHA256 Credential=" + identity.getCertificate().getSerialNumber() + "/" + scope
                + ", SignedHeaders=" + String.join(";", headers.keySet()) + ", Signature=" + AwsSigner.hex(identity.sign(toSign)));
        HttpCall call = new HttpCall(config);
        try {
            call.setBody(body);
            return AssumedRoleCredentials.parse(call.send("POST"));
        } finally {
            call.close();
        }
    }
}
