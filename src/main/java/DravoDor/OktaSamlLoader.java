package DravoDor;

/**
 * The SAML response of an Okta sign-in: the user's session token from the authn API of the
 * SSOLoginURL's host, then the AWS app's embed link (SSOLoginURL) with that token.
 */
public class OktaSamlLoader {
    private final ConnectionSettings settings;

    public OktaSamlLoader(ConnectionSettings settings) {
        this.settings = settings;
    }

    /** The base64 SAML response; mfaCode is not asked for by this sign-in. */
    public String fetchSamlResponse(String mfaCode) throws AuthException {
        String appUrl = this.settings.getString("SSOLoginURL");
        if (StringUtils.isEmpty(appUrl)) {
            throw ErrorFactory.create(ErrorCategory.AWS, "The SSOLoginURL of the Okta application must be specified.");
        }
        String reply = SsoRequests.send(this.settings, "POST", SsoRequests.origin(appUrl) + "/api/v1/authn",
                "{\"username\":\"" + JsonEscape.escape(this.settings.getString("User")) + "\",\"password\":\""
                        + JsonEscape.escape(this.settings.getString("Password")) + "\"}", "application/json");
        JsonDocument doc = new JsonDocument();
        doc.setInput(reply);
        doc.parse();
        String status = doc.tryXPath("/json/status") ? doc.getText() : "";
        if (!"SUCCESS".equals(status) || !doc.tryXPath("/json/sessionToken")) {
            throw ErrorFactory.create(ErrorCategory.AWS, "The Okta sign-in did not succeed: {0}.", status);
        }
        String token = doc.getText();
        String page = SsoRequests.send(this.settings, "GET", appUrl + (appUrl.contains("?") ? "&" : "?") + "onetimetoken="
                + java.net.URLEncoder.encode(token, java.nio.charset.StandardCharsets.UTF_8), null, null);
        return SsoRequests.samlResponse(page, "Okta");
    }
}
