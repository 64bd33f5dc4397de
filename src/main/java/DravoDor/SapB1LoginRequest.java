package DravoDor;

import java.util.List;

/**
 * Signs in to the SAP Business One Service Layer: a POST of {"CompanyDB", "UserName", "Password"}
 * to Login under the url. The row: cookies, the session cookies the service sets as name=value
 * lines.
 */
public class SapB1LoginRequest implements Authenticator {
    @Override
    public String getName() {
        return "sapB1Login";
    }

    @Override
    public void execute(Request request) throws AuthException {
        PropertyBag bag = HttpSettings.requestBag(request);
        String body = "{\"CompanyDB\": \"" + JsonEscape.escape(bag.getString("companydb")) + "\", \"UserName\": \""
                + JsonEscape.escape(bag.getString("user")) + "\", \"Password\": \"" + JsonEscape.escape(bag.getString("password")) + "\"}";
        bag.setValue("user", "");
        bag.setValue("password", "");
        request.setValue("cookies", post(request, bag, "Login", body));
        request.push();
    }

    /** Posts the body to the path under the url and gives the cookies set, as name=value lines. */
    static String post(Request request, PropertyBag bag, String path, String body) throws AuthException {
        bag.setValue("contenttype", "application/json");
        Object connection = request.getAttribute("connection");
        HttpRequestSettings config = new HttpRequestSettings(bag, connection instanceof ConnectionProps ? ((ConnectionProps) connection).getLogger() : null);
        String url = StringUtils.defaultIfEmpty(bag.getString("url"), "");
        config.setTargetUrl(url + (url.endsWith("/") ? "" : "/") + path);
        HttpCall call = new HttpCall(config);
        try {
            call.setBody(body);
            call.send("POST");
        } finally {
            call.close();
        }
        StringBuilder cookies = new StringBuilder();
        List<String> set = call.getResponseHeaders().get("Set-Cookie");
        for (int i = 0; set != null && i < set.size(); i++) {
            cookies.append(cookies.length() > 0 ? "\r\n" : "").append(set.get(i).split(";")[0].trim());
        }
        return cookies.toString();
    }
}
