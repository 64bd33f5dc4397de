package DravoDor;

import java.net.URI;
import java.util.List;

/**
 * The SharePoint Online sign-in: the user's security token from the Microsoft online STS
 * (WS-Trust issue for the site), then the site's FedAuth cookie for that token.
 */
public final class SharePointOnlineAuth {
    private static final String STS_URL = "https://login.microsoftonline.com/extSTS.srf";

    private SharePointOnlineAuth() {
    }

    /** The FedAuth cookie (name=value) of the site for the user; SSO through the domain's own STS is refused. */
    public static String getCookie(String user, String password, String url, String domain, boolean useSso, PropertyBag props, Logger log)
            throws AuthException {
        if (useSso) {
            throw ErrorFactory.create(ErrorCategory.HTTP, "SharePoint single sign-on through the domain {0} is not supported.", domain);
        }
        URI site = URI.create(url);
        String origin = site.getScheme() + "://" + site.getAuthority();
        String envelope = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\""
                + " xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\"><s:Header>"
                + "<a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</a:Action>"
                + "<a:To s:mustUnderstand=\"1\">" + STS_URL + "</a:To>"
                + "<o:Security s:mustUnderstand=\"1\" xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
                + "<o:UsernameToken><o:Username>" + escape(user) + "</o:Username><o:Password>" + escape(password)
                + "</o:Password></o:UsernameToken></o:Security></s:Header><s:Body>"
                + "<t:RequestSecurityToken xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"><wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\">"
                + "<a:EndpointReference><a:Address>" + escape(origin) + "</a:Address></a:EndpointReference></wsp:AppliesTo>"
                + "<t:KeyType>http://schemas.xmlsoap.org/ws/2005/05/identity/NoProofKey</t:KeyType>"
                + "<t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType>"
                + "<t:TokenType>urn:oasis:names:tc:SAML:1.0:assertion</t:TokenType></t:RequestSecurityToken></s:Body></s:Envelope>";
        String reply = post(STS_URL, envelope, "application/soap+xml; charset=utf-8", props, log, null);
        int start = reply.indexOf("BinarySecurityToken");
        if (start < 0) {
            throw ErrorFactory.create(ErrorCategory.HTTP, "The SharePoint Online sign-in gave no security token.");
        }
        start = reply.indexOf('>', start) + 1;
        String token = reply.substring(start, reply.indexOf('<', start));
        HttpCall[] call = new HttpCall[1];
        post(origin + "/_forms/default.aspx?wa=wsignin1.0", token, "application/x-www-form-urlencoded", props, log, call);
        List<String> cookies = call[0].getResponseHeaders().get("Set-Cookie");
        for (String c : cookies == null ? new java.util.ArrayList<String>() : cookies) {
            if (c.startsWith("FedAuth=")) {
                return c.split(";", 2)[0];
            }
        }
        return null;
    }

    private static String post(String url, String body, String type, PropertyBag props, Logger log, HttpCall[] out) throws AuthException {
        PropertyBag bag = ParameterFactory.copyOf(props);
        bag.setValue("contenttype", type);
        HttpRequestConfig2 config = new HttpRequestConfig2(bag, log);
        config.setContentType(type);
        config.setTargetUrl(url);
        HttpCall call = new HttpCall(config);
        if (out != null) {
            out[0] = call;
        }
        try {
            call.setBody(body);
            return call.send("POST");
        } finally {
            call.close();
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
