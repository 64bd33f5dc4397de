package DravoDor;

/**
 * Reads the logon form of the SAP BI platform: a GET of the url (.../biprws/logon/long). The
 * row: content, the form (its attr auth names the authentication).
 */
public class SapBiLogonFormRequest implements Authenticator {
    @Override
    public String getName() {
        return "sapBiLogonForm";
    }

    @Override
    public void execute(Request request) throws AuthException {
        request.setValue("content", send(request, "GET"));
        request.push();
    }

    /** Sends the url of the request's values with the method (the postdata as XML) and gives the body. */
    static String send(Request request, String method) throws AuthException {
        PropertyBag bag = HttpSettings.requestBag(request);
        bag.setValue("user", "");
        bag.setValue("password", "");
        if (!StringUtils.isEmpty(bag.getString("postdata"))) {
            bag.setValue("contenttype", "application/xml");
        }
        Object connection = request.getAttribute("connection");
        HttpRequestSettings config = new HttpRequestSettings(bag, connection instanceof ConnectionProps ? ((ConnectionProps) connection).getLogger() : null);
        config.setTargetUrl(bag.getString("url"));
        config.setHeader("Accept", "application/xml");
        HttpCall call = new HttpCall(config);
        try {
            if (!StringUtils.isEmpty(bag.getString("postdata"))) {
                call.setBody(bag.getString("postdata"));
            }
            return call.send(method);
        } finally {
            call.close();
        }
    }
}
