/*
 * fetch makes three JSON POST calls in order. InitiateAuth sends the user and password and returns
 * an IdToken; GetId trades that token with the identity pool for an IdentityId;
 * GetCredentialsForIdentity returns the key pair, session token and expiry that the getters
 * expose. The getters return null until fetch has filled them. A reply that lacks an expected
 * field throws an AWS error.
 */
package DravoDor;

/**
 * Temporary AWS credentials through Amazon Cognito: the user signs in to the user pool
 * (USER_PASSWORD_AUTH with AWSUserPoolClientAppId), and the identity pool (AWSIdentityPoolId)
 * gives the credentials of that identity. The endpoints are CognitoEndpointOverride and
 * CognitoIdentityEndpointOverride, else the region's (AWSCognitoRegion). The SRP sign-in
 * (AwsCognitoSrp) is refused.
 */
public class CognitoCredentials {
    private final ConnectionSettings settings;
    private String accessKeyId;
    private String secretAccessKey;
    private String sessionToken;
    private String expiration;

    public CognitoCredentials(ConnectionSettings settings) {
        this.settings = settings;
    }

    public void fetch() throws AuthException {
        // Checked first, so no request is sent for the SRP scheme.
        if (StringUtils.equalsIgnoreCase(this.settings.getString("authscheme"), "AwsCognitoSrp")) {
            throw ErrorFactory.create(ErrorCategory.AWS, "The Cognito SRP sign-in is not supported; use AwsCognitoBasic.");
        }
        // AWSCognitoRegion takes precedence and AWSRegion is the fallback; the region chosen feeds
        // both default endpoints and the Logins key.
        String region = AwsRegions.normalize(StringUtils.defaultIfEmpty(this.settings.getString("AWSCognitoRegion"), this.settings.getString("AWSRegion")));
        // An unset pool id becomes an empty string, which leaves the Logins key ending in the
        // provider host and a slash.
        String poolId = StringUtils.defaultIfEmpty(this.settings.getString("AWSUserPoolId"), "");
        String idp = StringUtils.defaultIfEmpty(this.settings.getString("CognitoEndpointOverride"), "https://cognito-idp." + AwsRegions.getDomainSuffix(region) + "/");
        String identity = StringUtils.defaultIfEmpty(this.settings.getString("CognitoIdentityEndpointOverride"),
                "https://cognito-identity." + AwsRegions.getDomainSuffix(region) + "/");
        // Every value is JSON-escaped before it is spliced in, so a quote or backslash in a
        // password keeps the body valid JSON.
        JsonDocument auth = call(idp, "AWSCognitoIdentityProviderService.InitiateAuth", "{\"AuthFlow\":\"USER_PASSWORD_AUTH\",\"ClientId\":\""
                + JsonEscape.escape(StringUtils.defaultIfEmpty(this.settings.getString("AWSUserPoolClientAppId"), "")) + "\",\"AuthParameters\":{\"USERNAME\":\""
                + JsonEscape.escape(this.settings.getString("User")) + "\",\"PASSWORD\":\"" + JsonEscape.escape(this.settings.getString("Password")) + "\"}}");
        // The same Logins map, keyed by cognito-idp.<domain>/<pool id> and holding the IdToken, is
        // sent to both identity calls.
        String logins = "\"Logins\":{\"cognito-idp." + AwsRegions.getDomainSuffix(region) + "/" + JsonEscape.escape(poolId) + "\":\""
                + JsonEscape.escape(text(auth, "/json/AuthenticationResult/IdToken")) + "\"}";
        JsonDocument id = call(identity, "AWSCognitoIdentityService.GetId", "{\"IdentityPoolId\":\""
                + JsonEscape.escape(StringUtils.defaultIfEmpty(this.settings.getString("AWSIdentityPoolId"), "")) + "\"," + logins + "}");
        JsonDocument creds = call(identity, "AWSCognitoIdentityService.GetCredentialsForIdentity", "{\"IdentityId\":\""
                + JsonEscape.escape(text(id, "/json/IdentityId")) + "\"," + logins + "}");
        // Each read throws if its path is missing, so a partial reply leaves the earlier fields
        // set and the later ones unchanged.
        this.accessKeyId = text(creds, "/json/Credentials/AccessKeyId");
        this.secretAccessKey = text(creds, "/json/Credentials/SecretKey");
        this.sessionToken = text(creds, "/json/Credentials/SessionToken");
        this.expiration = text(creds, "/json/Credentials/Expiration");
    }

    private JsonDocument call(String url, String target, String body) throws AuthException {
        // A fresh bag copies the request settings but drops authscheme, user and password, so the
        // HTTP settings for these calls are built without them.
        PropertyBag bag = ParameterFactory.create();
        SettingsCopier.copy(bag, this.settings.getRequestContext());
        bag.remove("authscheme");
        bag.remove("user");
        bag.remove("password");
        HttpRequestSettings config = new HttpRequestSettings(bag, this.settings.getRequestContext().getHttpLogger());
        config.setTargetUrl(url);
        config.setContentType("application/x-amz-json-1.1");
        // The X-Amz-Target header names the operation, and the content type marks the AWS JSON 1.1
        // protocol.
        config.setHeader("X-Amz-Target", target);
        HttpCall c = new HttpCall(config);
        try {
            c.setBody(body);
            JsonDocument doc = new JsonDocument();
            doc.setInput(c.send("POST"));
            doc.parse();
            return doc;
        } finally {
            // Closing in finally releases the call even when the send or the parse throws.
            c.close();
        }
    }

    private static String text(JsonDocument doc, String path) throws AuthException {
        // Every missing path gives the same message, so the error does not say which of the three
        // calls came back short.
        if (!doc.tryXPath(path)) {
            throw ErrorFactory.create(ErrorCategory.AWS, "Unable to retrieve the temporary AWS credentials from AWS Cognito.");
        }
        return doc.getText();
    }

    public String getAccessKeyId() {
        return this.accessKeyId;
    }

    public String getSecretAccessKey() {
        return this.secretAccessKey;
    }

    public String getSessionToken() {
        return this.sessionToken;
    }

    /** The expiry as UNIX seconds. */
    public String getExpiration() {
        return this.expiration;
    }
}
