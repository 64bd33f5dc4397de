package DravoDor;

/**
 * Logs on to SAP Business One: posts the company, user and password as JSON to the url's Login and gives the session cookies (name=value lines) as cookies.
 */
public class SapB1LoginRequest implements Authenticator {
    @Override
    public String getName() {
        return "sapB1Login";
    }

    @Override
    public void execute(Request request) throws AuthException {
        String body = "{\"CompanyDB\":\"" + JsonEscape.escape(request.getString("companydb")) + "\",\"UserName\":\""
                + JsonEscape.escape(request.getString("user")) + "\",\"Password\":\"" + JsonEscape.escape(request.getString("password")) + "\"}";
        String url = request.getString("url");
        SapSession.send(request, SapSession.join(url, "Login"), "POST", body);
        StringBuilder cookies = new StringBuilder();
        java.util.List<String> set = SapSession.lastHeaders(request).get("Set-Cookie");
        for (String c : set == null ? new java.util.ArrayList<String>() : set) {
            cookies.append(cookies.length() > 0 ? "\r\n" : "").append(c.split(";", 2)[0].trim());
        }
        request.setValue("cookies", cookies.toString());
        request.push();
    }
}
