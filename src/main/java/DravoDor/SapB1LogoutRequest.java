package DravoDor;

/**
 * Signs out of the SAP Business One Service Layer: a POST to Logout under the url with the
 * session cookies kept on the connection (_persist_cookie).
 */
public class SapB1LogoutRequest implements Authenticator {
    @Override
    public String getName() {
        return "sapB1Logout";
    }

    @Override
    public void execute(Request request) throws AuthException {
        PropertyBag bag = HttpSettings.requestBag(request);
        RequestContext conn = (RequestContext) request.getAttribute("connection");
        bag.remove("cookiename");
        bag.remove("cookievalue");
        HttpSettings.applyCookies(StringUtils.defaultIfEmpty(conn.getProperty("_persist_cookie"), "").replace("\r\n", ";"), bag);
        bag.setValue("user", "");
        bag.setValue("password", "");
        SapB1LoginRequest.post(request, bag, "Logout", "");
        request.push();
    }
}
