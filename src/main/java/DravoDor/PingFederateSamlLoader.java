package DravoDor;

/**
 * The SAML response of a PingFederate sign-in: the user's name and password posted to the
 * PingFederate SSO start page (SSOExchangeUrl, else the startSSO.ping page of SSOLoginURL for
 * AWS).
 */
public class PingFederateSamlLoader {
    private final ConnectionSettings settings;
    private final String url;

    public PingFederateSamlLoader(ConnectionSettings settings, String url) {
        this.settings = settings;
        this.url = url;
    }

    public String fetchSamlResponse(String mfaCode) throws AuthException {
        String target = this.url;
        if (StringUtils.isEmpty(target)) {
            String host = this.settings.getString("SSOLoginURL");
            if (StringUtils.isEmpty(host)) {
                throw ErrorFactory.create(ErrorCategory.AWS, "The SSOExchangeUrl or SSOLoginURL of the PingFederate server must be specified.");
            }
            target = host.replaceAll("/+$", "") + "/idp/startSSO.ping?PartnerSpId=urn%3Aamazon%3Awebservices";
        }
        String page = SsoRequests.send(this.settings, "POST", target, null, null, "pf.username", this.settings.getString("User"),
                "pf.pass", this.settings.getString("Password"), "pf.ok", "clicked");
        return SsoRequests.samlResponse(page, "PingFederate");
    }
}
