package DravoDor;

import java.net.URI;

/**
 * The SharePoint Online sign-in cookie (SPOIDCRL) of a user: a WS-Trust issue request with the
 * user's name and password to the security token service (stsurl of the properties, else the
 * Microsoft online one), for the site; then the binary security token it issues sent to the
 * site's /_vti_bin/idcrl.svc/ as "Authorization: BPOSIDCRL token" (a BaseSamlRequest), which
 * sets the cookie.
 */
public final class SharePointOnlineAuth {
    static final String DEFAULT_STS = "https://login.microsoftonline.com/extSTS.srf";

    private SharePointOnlineAuth() {
    }

    /** The cookie as name=value, "" when the site sets none. */
    public static String getCookie(String user, String password, String url, String ssoDomain, boolean useSso, PropertyBag props, Logger logger)
            throws AuthException {
        if (useSso) {
            throw ErrorFactory.create(ErrorCategory.HTTP, "Single sign-on through {0} is not supported for SharePoint Online; sign in with the user and password of the online directory.",
                    StringUtils.defaultIfEmpty(ssoDomain, "a federation domain"));
        }
        String site;
        try {
            URI uri = new URI(url);
            site = uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
        } catch (Exception e) {
            throw ErrorFactory.wrap(e);
        }
        String sts = StringUtils.defaultIfEmpty(props.getString("stsurl"), DEFAULT_STS);
        String envelope = StringUtils.format("<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\">"
                + "<s:Header><a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</a:Action>"
                + "<a:ReplyTo><a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address></a:ReplyTo>"
                + "<a:To s:mustUnderstand=\"1\">{0}</a:To>"
                + "<o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
                + "<o:UsernameToken><o:Username>{1}</o:Username><o:Password>{2}</o:Password></o:UsernameToken></o:Security></s:Header>"
                + "<s:Body><t:RequestSecurityToken xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">"
                + "<wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\"><a:EndpointReference><a:Address>{3}</a:Address></a:EndpointReference></wsp:AppliesTo>"
                + "<t:KeyType>http://schemas.xmlsoap.org/ws/2005/05/identity/NoProofKey</t:KeyType>"
                + "<t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType>"
                + "<t:TokenType>urn:oasis:names:tc:SAML:1.0:assertion</t:TokenType></t:RequestSecurityToken></s:Body></s:Envelope>",
                xml(sts), xml(user), xml(password), xml(site));
        PropertyBag settings = plain(props);
        settings.setValue("contenttype", "application/soap+xml; charset=utf-8");
        // A fault's reason is the error's message.
        settings.setValue("errormessagepath", "(//*[local-name()='text'] | //*[local-name()='Text'])[last()]");
        HttpRequestSettings config = new HttpRequestSettings(settings, logger);
        config.setTargetUrl(sts);
        HttpCall call = new HttpCall(config);
        String answer;
        try {
            call.setBody(envelope);
            answer = call.send("POST");
        } catch (AuthException e) {
            throw ErrorFactory.wrapWithMessage(e, "SharePoint Online sign-in failed: " + StringUtils.getMessage(e));
        } finally {
            call.close();
        }
        String token = between(answer, "BinarySecurityToken", answer.indexOf("BinarySecurityToken"));
        if (StringUtils.isEmpty(token)) {
            String reason = between(answer, "text", answer.indexOf("Fault"));
            throw ErrorFactory.create(ErrorCategory.HTTP, "SharePoint Online sign-in failed: {0}", StringUtils.defaultIfEmpty(reason, "no security token was issued."));
        }
        BaseSamlRequest idcrl = new BaseSamlRequest(new ApplicationContext(logger), null);
        idcrl.setType(1);
        idcrl.setAuthorization("BPOSIDCRL " + token.replace("&amp;", "&"));
        idcrl.setEndpoint(site + "/_vti_bin/idcrl.svc/");
        for (int i = 0; i < idcrl.getResponseCount(); i++) {
            String c = idcrl.getResponse(i).toString();
            if (c.startsWith("SPOIDCRL=")) {
                return c;
            }
        }
        return "";
    }

    /** The HTTP settings of the properties without their url, credentials and cookies. */
    private static PropertyBag plain(PropertyBag props) throws AuthException {
        ResultRow bag = new ResultRow();
        bag.copyFrom(props);
        for (String key : new String[] { "url", "user", "password", "cookiename", "cookievalue", "postdata" }) {
            bag.remove(key);
        }
        bag.setValue("authscheme", "NONE");
        return bag;
    }

    /** The text of the first element with the local name at or after the position, or null. */
    private static String between(String text, String localName, int from) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(?:[\\w-]+:)?" + localName + "\\b[^>]*>([^<]*)</").matcher(text);
        return from >= 0 && m.find(Math.max(0, text.lastIndexOf('<', from))) ? m.group(1).trim() : null;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
