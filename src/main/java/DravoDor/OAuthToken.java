/*
 * Holds one OAuth client's settings and tokens and performs its token requests: create reads the
 * settings from a property bag, and applyRequest must then attach a connection, because every HTTP
 * call goes through send, which throws without one. For OAuth 2.0 it builds an authorization URL
 * and posts one grant form, copying the JSON answer into responseParams. For OAuth 1.0 it first
 * fetches a temporary token into accessToken and accessTokenSecret, then signs the access-token
 * request with that token, its secret and the verifier.
 */
package DravoDor;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The OAuth client of one sign-in: the settings of the call (client, grant, URLs), the extra
 * parameters sent with it, the tokens it holds and the parameters of the token endpoint's answer.
 * OAuthFlow drives it; it sends the token requests and signs OAuth 1.0 requests.
 */
public class OAuthToken {
    /**
     * Extra parameters added to both the authorization URL and the OAuth 2.0 grant form.
     */
    private Hashtable params = new Hashtable();
    /**
     * Filled over the life of the object and never cleared, so values from an earlier exchange
     * stay unless a later answer overwrites them.
     */
    private final Hashtable responseParams = new Hashtable();
    private String version;
    /**
     * Between the two OAuth 1.0 steps this holds the temporary token, which sendOAuth1 sends as
     * oauth_token.
     */
    private String accessToken;
    private String accessTokenSecret;
    private String verifier;
    private String refreshToken;
    private String grantType;
    private String clientId;
    private String clientSecret;
    private String clientAuthMode;
    private String tokenUrl;
    private String authorizationUrl;
    private String requestTokenUrl;
    private String callbackUrl;
    private String responseType;
    private String signMethod;
    private String user;
    private String password;
    private String state;
    private String clientAssertion;
    private boolean usePKCE;
    /**
     * Set by setUsePKCE or setPKCEVerifier; the authorization URL sends its SHA-256 challenge and
     * the grant form sends it as code_verifier.
     */
    private String pkceVerifier;
    /**
     * Null until applyRequest runs; send throws while it or its request context is missing.
     */
    private ConnectionSettings settings;
    private ConnectionEvents events;

    public static OAuthToken create(PropertyBag p) throws AuthException {
        OAuthToken t = new OAuthToken();
        // Without an OAuthVersion, OAuthFlow takes the OAuth 1.0 path for this token.
        t.version = StringUtils.defaultIfEmpty(p.getString("OAuthVersion"), "1.0");
        t.accessToken = p.getString("OAuthAccessToken");
        t.accessTokenSecret = p.getString("OAuthAccessTokenSecret");
        t.verifier = p.getString("OAuthVerifier");
        t.refreshToken = p.getString("OAuthRefreshToken");
        // Upper-cased so oauth2RequestToken can compare it with REFRESH, CLIENT and PASSWORD;
        // anything else, including the CODE default, sends an authorization_code grant.
        t.grantType = StringUtils.defaultIfEmpty(p.getString("GrantType"), "CODE").toUpperCase();
        t.clientId = StringUtils.defaultIfEmpty(p.getString("OAuthClientId"), p.getString("client_id"));
        t.clientSecret = StringUtils.defaultIfEmpty(p.getString("OAuthClientSecret"), p.getString("client_secret"));
        t.tokenUrl = p.getString("OAuthAccessTokenUrl");
        t.authorizationUrl = p.getString("OAuthAuthorizationUrl");
        t.requestTokenUrl = p.getString("OAuthRequestTokenUrl");
        t.callbackUrl = p.getString("CallbackUrl");
        t.responseType = StringUtils.defaultIfEmpty(p.getString("ResponseType"), "CODE");
        // Upper-cased because oauth1Signature compares it exactly with PLAINTEXT, HMAC-SHA256 and
        // HMAC-SHA1.
        t.signMethod = StringUtils.defaultIfEmpty(p.getString("SignMethod"), "HMAC-SHA1").toUpperCase();
        t.user = p.getString("user");
        t.password = p.getString("password");
        t.state = p.getString("State");
        // The JWT is built once here; when present, oauth2RequestToken sends it in place of
        // client_secret.
        if (!StringUtils.isEmpty(p.getString("jwt_assertion_name"))) {
            t.clientAssertion = jwtAssertion(p);
        }
        return t;
    }

    /**
     * The client assertion of the jwt_* parameters: an RS256 JWT signed with the OAuthJWTCert
     * certificate, with the extra header (x5t) and claims, iss, aud, exp (OAuthJWTExpiration
     * seconds from now, 3600 when unset) and iat.
     */
    static String jwtAssertion(PropertyBag p) throws AuthException {
        JwtBuilder jwt = new JwtBuilder();
        jwt.setCertificate(StringUtils.parseCertType(p.getString("OAuthJWTCertType")), p.getString("OAuthJWTCert"), p.getString("OAuthJWTCertPassword"),
                StringUtils.defaultIfEmpty(p.getString("jwt_cert_subject"), "*"));
        jwt.addHeader(p.getString("jwt_extraHeaderParams"), p.getString("jwt_extraHeaderParamsValue"));
        // JWT times are in whole seconds.
        long now = System.currentTimeMillis() / 1000L;
        String life = StringUtils.defaultIfEmpty(p.getString("OAuthJWTExpiration"), "3600");
        jwt.addClaim("iss", p.getString("jwt_issuer"));
        jwt.addClaim("aud", p.getString("jwt_audience"));
        jwt.addClaim("iat", Long.toString(now));
        // For example, now = 1000 with the default life gives exp = 4600; a non-numeric
        // OAuthJWTExpiration makes parseLong throw.
        jwt.addClaim("exp", Long.toString(now + Long.parseLong(life.trim())));
        // Extra claim names and values are paired by index, so the two lists must line up.
        for (int i = 0; i < p.getCount("jwt_extraClaimParams"); i++) {
            jwt.addClaim(p.getStringAt("jwt_extraClaimParams", i), p.getStringAt("jwt_extraClaimParamsValue", i));
        }
        return jwt.build();
    }

    /** As create, with the extra parameters kept in the case they were given in. */
    public static OAuthToken createCaseSensitive(PropertyBag p, Hashtable caseSensitiveParams) throws AuthException {
        OAuthToken t = create(p);
        // Replaces the extra parameters from create with a copy of the given table, so later
        // changes to the caller's table do not reach the token.
        t.params = new Hashtable(caseSensitiveParams);
        return t;
    }

    /**
     * Takes the connection of the request: the token requests go out with its HTTP settings, and
     * report to the request's "events" listener when it has one.
     */
    public void applyRequest(Request request) {
        // Must run before any token request; only an events attribute of type ConnectionEvents is
        // kept, anything else leaves events null.
        this.settings = new ConnectionPropsWrapper((RequestContext) request.getAttribute("connection"));
        this.events = request.getAttribute("events") instanceof ConnectionEvents ? (ConnectionEvents) request.getAttribute("events") : null;
    }

    public Hashtable getParams() {
        return this.params;
    }

    public void setParams(Hashtable params) {
        // Null becomes an empty table, so the loops over params in the URL and the grant form need
        // no null check.
        this.params = params == null ? new Hashtable() : params;
    }

    public Hashtable getResponseParams() {
        return this.responseParams;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public void setAccessToken(String token) {
        this.accessToken = token;
    }

    public String getAccessTokenSecret() {
        return this.accessTokenSecret;
    }

    public void setAccessTokenSecret(String secret) {
        this.accessTokenSecret = secret;
    }

    public String getVerifier() {
        return this.verifier;
    }

    public void setVerifier(String verifier) {
        this.verifier = verifier;
    }

    public String getGrantType() {
        return this.grantType;
    }

    public String getClientId() {
        return this.clientId;
    }

    public String getClientSecret() {
        return this.clientSecret;
    }

    public void setClientAuthMode(String mode) {
        this.clientAuthMode = mode;
    }

    public String getTokenUrl() {
        return this.tokenUrl;
    }

    public void setTokenUrl(String url) {
        this.tokenUrl = url;
    }

    /** Turns PKCE on; a verifier is made when none is set. */
    public void setUsePKCE(boolean use) {
        this.usePKCE = use;
        // An existing verifier is kept, so one given by setPKCEVerifier or an earlier call
        // survives turning PKCE on again.
        if (use && this.pkceVerifier == null) {
            byte[] b = new byte[32];
            new SecureRandom().nextBytes(b);
            // 32 random bytes encode to 43 base64url characters without padding.
            this.pkceVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        }
    }

    public void setPKCEVerifier(String verifier) {
        this.pkceVerifier = verifier;
    }

    public String getPKCEVerifier() {
        return this.pkceVerifier;
    }

    String getVersion() {
        return this.version;
    }

    /** The OAuth 2.0 authorization URL: client, callback, scope and extra parameters, state, PKCE S256 challenge. */
    String oauth2AuthorizationUrl() throws AuthException {
        StringBuilder sb = new StringBuilder(this.authorizationUrl);
        // Continues the query with '&' when the authorization URL already has one, else starts it
        // with '?'.
        sb.append(this.authorizationUrl.indexOf('?') < 0 ? '?' : '&');
        // Only IMPLICIT asks for a token directly; any other response type asks for a code.
        sb.append("response_type=").append("IMPLICIT".equalsIgnoreCase(this.responseType) ? "token" : "code");
        sb.append("&client_id=").append(enc(this.clientId));
        if (!StringUtils.isEmpty(this.callbackUrl)) {
            sb.append("&redirect_uri=").append(enc(this.callbackUrl));
        }
        // Extra parameters follow in the table's iteration order, each name and value encoded by
        // enc.
        for (Object k : this.params.keySet()) {
            sb.append('&').append(enc(k.toString())).append('=').append(enc(String.valueOf(this.params.get(k))));
        }
        if (!StringUtils.isEmpty(this.state)) {
            sb.append("&state=").append(enc(this.state));
        }
        if (this.usePKCE) {
            // The challenge comes from pkceVerifier, the same value oauth2RequestToken later sends
            // as code_verifier.
            sb.append("&code_challenge=").append(challenge(this.pkceVerifier)).append("&code_challenge_method=S256");
        }
        return sb.toString();
    }

    /** The OAuth 1.0 request token step: the temporary token and secret, and the URL the user opens with it. */
    String oauth1RequestToken() throws AuthException {
        Map<String, String> extra = new TreeMap<String, String>();
        // The callback is oob when none is set; the TreeMap keeps the parameters sorted for the
        // signature base string.
        extra.put("oauth_callback", StringUtils.defaultIfEmpty(this.callbackUrl, "oob"));
        readForm(sendOAuth1(this.requestTokenUrl, extra));
        // The temporary token and secret go into the access-token fields, so the later
        // oauth1AccessToken call sends and signs with them; they also stay in responseParams.
        this.accessToken = (String) this.responseParams.get("oauth_token");
        this.accessTokenSecret = (String) this.responseParams.get("oauth_token_secret");
        // The returned URL carries the temporary token as oauth_token, after '?' or '&' as the
        // authorization URL needs.
        return this.authorizationUrl + (this.authorizationUrl.indexOf('?') < 0 ? '?' : '&') + "oauth_token=" + enc(this.accessToken);
    }

    /** The OAuth 1.0 access token: the temporary token, signed with its secret, swapped with the verifier. */
    void oauth1AccessToken() throws AuthException {
        Map<String, String> extra = new TreeMap<String, String>();
        // An empty verifier is left out of the signed parameters.
        if (!StringUtils.isEmpty(this.verifier)) {
            extra.put("oauth_verifier", this.verifier);
        }
        readForm(sendOAuth1(this.tokenUrl, extra));
        // remove moves the final token and secret out of responseParams into the fields,
        // overwriting the temporary pair.
        this.accessToken = (String) this.responseParams.remove("oauth_token");
        this.accessTokenSecret = (String) this.responseParams.remove("oauth_token_secret");
    }

    /** Sends the OAuth 2.0 grant to the token URL and keeps the token, the rest of the answer in the response parameters. */
    void oauth2RequestToken() throws AuthException {
        java.util.List<String> form = new java.util.ArrayList<String>();
        String g = this.grantType;
        // The grant decides the form; add drops pairs with empty values, so a REFRESH with no
        // refresh token sends grant_type alone.
        if ("REFRESH".equals(g)) {
            add(form, "grant_type", "refresh_token", "refresh_token", this.refreshToken);
        } else if ("CLIENT".equals(g)) {
            add(form, "grant_type", "client_credentials");
        } else if ("PASSWORD".equals(g)) {
            add(form, "grant_type", "password", "username", this.user, "password", this.password);
        } else {
            add(form, "grant_type", "authorization_code", "code", this.verifier, "redirect_uri", this.callbackUrl);
        }
        // Without a client assertion, Basic mode leaves client_id and client_secret out of the
        // form; the Basic header below is built from user and password instead.
        boolean basic = "useBasicAuthToGetToken".equals(this.clientAuthMode);
        // A client assertion, when create built one, goes with client_id in place of
        // client_secret, whatever the client auth mode.
        if (this.clientAssertion != null) {
            add(form, "client_id", this.clientId, "client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer",
                    "client_assertion", this.clientAssertion);
        } else if (!basic) {
            add(form, "client_id", this.clientId, "client_secret", this.clientSecret);
        }
        if (this.usePKCE && !StringUtils.isEmpty(this.pkceVerifier)) {
            add(form, "code_verifier", this.pkceVerifier);
        }
        // Extra parameters come last; add skips any whose value is empty.
        for (Object k : this.params.keySet()) {
            add(form, k.toString(), String.valueOf(this.params.get(k)));
        }
        // For example user a and password b give Basic YTpi; a missing user or password counts as
        // empty.
        String auth = basic ? "Basic " + Base64.getEncoder().encodeToString((StringUtils.defaultIfEmpty(this.user, "") + ":"
                + StringUtils.defaultIfEmpty(this.password, "")).getBytes(StandardCharsets.UTF_8)) : null;
        JsonDocument doc = new JsonDocument();
        doc.setInput(send(this.tokenUrl, auth, form.toArray(new String[0])));
        doc.parse();
        // Only these six JSON fields are copied; anything else in the answer is ignored.
        for (String name : new String[] { "access_token", "refresh_token", "expires_in", "token_type", "scope", "id_token" }) {
            if (doc.tryXPath("/json/" + name)) {
                this.responseParams.put(name, doc.getText());
            }
        }
        if (!this.responseParams.containsKey("access_token")) {
            throw ErrorFactory.create(ErrorCategory.OAUTH, "The token endpoint gave no access_token.");
        }
        // The access token moves out of responseParams into the field; the other copied fields
        // stay there for the caller.
        this.accessToken = (String) this.responseParams.remove("access_token");
    }

    private static void add(java.util.List<String> form, String... pairs) {
        // Walks name-value pairs; a trailing name without a value is ignored.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (!StringUtils.isEmpty(pairs[i + 1])) {
                form.add(pairs[i]);
                form.add(pairs[i + 1]);
            }
        }
    }

    private String sendOAuth1(String url, Map<String, String> extra) throws AuthException {
        // A TreeMap, so the header and the signature see the parameters sorted by name.
        Map<String, String> oauthParams = new TreeMap<String, String>(extra);
        oauthParams.put("oauth_consumer_key", StringUtils.defaultIfEmpty(this.clientId, ""));
        // Each signed request gets a fresh nonce and a timestamp in seconds.
        oauthParams.put("oauth_nonce", Long.toHexString(new SecureRandom().nextLong()));
        oauthParams.put("oauth_signature_method", this.signMethod);
        oauthParams.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
        oauthParams.put("oauth_version", "1.0");
        // The token is included only once one is held, so the request-token step goes out without
        // oauth_token.
        if (!StringUtils.isEmpty(this.accessToken)) {
            oauthParams.put("oauth_token", this.accessToken);
        }
        // The signature is computed before it joins the map, so it never covers itself.
        oauthParams.put("oauth_signature", oauth1Signature("POST", url, oauthParams));
        StringBuilder header = new StringBuilder("OAuth ");
        for (Map.Entry<String, String> e : oauthParams.entrySet()) {
            // 6 is the length of the OAuth prefix, so separators start from the second parameter.
            header.append(header.length() > 6 ? ", " : "").append(e.getKey()).append("=\"").append(enc(e.getValue())).append('"');
        }
        return send(url, header.toString());
    }

    /** The OAuth 1.0 signature of the request (RFC 5849 3.4). */
    String oauth1Signature(String method, String url, Map<String, String> oauthParams) throws AuthException {
        // The key is the encoded client secret and token secret joined by '&', each empty when
        // unset; client secret cs with no token secret gives cs&.
        String key = enc(StringUtils.defaultIfEmpty(this.clientSecret, "")) + "&" + enc(StringUtils.defaultIfEmpty(this.accessTokenSecret, ""));
        if ("PLAINTEXT".equals(this.signMethod)) {
            // PLAINTEXT sends this key itself as the signature.
            return key;
        }
        StringBuilder ps = new StringBuilder();
        // The sorted map yields the parameter string in name order, e.g. a=1&b=2.
        for (Map.Entry<String, String> e : oauthParams.entrySet()) {
            ps.append(ps.length() > 0 ? "&" : "").append(enc(e.getKey())).append('=').append(enc(e.getValue()));
        }
        // The whole parameter string is encoded again, so its '=' and '&' become %3D and %26 in
        // the base string.
        String base = method + "&" + enc(url) + "&" + enc(ps.toString());
        String alg = "HMAC-SHA256".equals(this.signMethod) ? "HmacSHA256" : "HMAC-SHA1".equals(this.signMethod) ? "HmacSHA1" : null;
        // Any method other than the two HMAC ones and PLAINTEXT stops here with an error.
        if (alg == null) {
            throw ErrorFactory.create(ErrorCategory.OAUTH, "The signature method {0} needs a private key, which is not set.", this.signMethod);
        }
        try {
            Mac mac = Mac.getInstance(alg);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), alg));
            return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw ErrorFactory.create(ErrorCategory.OAUTH, "Unable to sign the OAuth request: {0}", e.getMessage());
        }
    }

    private void readForm(String body) {
        // Parses a form-encoded body; a null or empty body adds nothing.
        for (String pair : StringUtils.defaultIfEmpty(body, "").trim().split("&")) {
            int eq = pair.indexOf('=');
            // Pairs with no '=' or an empty name are skipped; a repeated name keeps the last
            // value.
            if (eq > 0) {
                this.responseParams.put(java.net.URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    private String send(String url, String authorization, String... form) throws AuthException {
        // applyRequest must have supplied a connection with a request context.
        if (this.settings == null || this.settings.getRequestContext() == null) {
            throw ErrorFactory.create(ErrorCategory.OAUTH, "The OAuth request has no connection.");
        }
        PropertyBag bag = ParameterFactory.create();
        HttpRequestSettings config = new HttpRequestSettings(bag, this.settings.getRequestContext().getHttpLogger());
        config.setTargetUrl(url);
        if (authorization != null) {
            config.setAuthorization(authorization);
        }
        HttpCall call = new HttpCall(config);
        call.setEvents(this.events);
        try {
            // The form arrives as flat name, value pairs; a trailing odd name is dropped.
            for (int i = 0; i + 1 < form.length; i += 2) {
                call.addParameter(form[i], form[i + 1]);
            }
            return call.send("POST");
        } finally {
            // The call is closed whether the POST returns or throws.
            call.close();
        }
    }

    static String challenge(String verifier) throws AuthException {
        try {
            // The S256 challenge is the base64url SHA-256 of the ASCII verifier, without padding.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(d);
        } catch (Exception e) {
            throw ErrorFactory.create(ErrorCategory.OAUTH, "Unable to make the PKCE challenge: {0}", e.getMessage());
        }
    }

    static String enc(String s) {
        // URLEncoder uses form encoding; the replacements turn it into strict percent-encoding,
        // e.g. "a b*" becomes a%20b%2A and ~ stays as it is.
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
