package DravoDor;

/**
 * The SAML response of an ADFS sign-in: the user's name and password posted to the IdP-initiated
 * sign-on page of the ADFS server (SSOLoginURL) for the relying party.
 */
public class AdfsSamlLoader {
    private final ConnectionSettings settings;
    private final String relyingParty;

    public AdfsSamlLoader(ConnectionSettings settings, String relyingParty) {
        this.settings = settings;
        this.relyingParty = relyingParty;
    }

    public String fetchSamlResponse(String mfaCode) throws AuthException {
        String url = this.settings.getString("SSOLoginURL");
        if (StringUtils.isEmpty(url)) {
            throw ErrorFactory.create(ErrorCategory.AWS, "The SSOLoginURL of the ADFS server must be specified.");
        }
        if (!url.toLowerCase().contains("/adfs/")) {
            url = url.replaceAll("/+$", "") + "/adfs/ls/IdpInitiatedSignOn.aspx?loginToRp="
                    + java.net.URLEncoder.encode(this.relyingParty, java.nio.charset.StandardCharsets.UTF_8);
        }
        String page = SsoRequests.send(this.settings, "POST", url, null, null, "UserName", this.settings.getString("User"),
                "Password", this.settings.getString("Password"), "AuthMethod", "FormsAuthentication");
        return SsoRequests.samlResponse(page, "ADFS");
    }
}
