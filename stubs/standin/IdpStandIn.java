// Stand-in for the SAML identity providers of the AWS sign-in (Okta, ADFS, PingFederate, Azure
// AD; tests and README runs only): an HTTP server on 127.0.0.1 that checks the user's login and
// answers with a SAML response for the AWS roles of that user.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The identity provider stand-in. Its users have a password and AWS roles ("roleArn,principalArn"
 * pairs), which the SAML response carries in the https://aws.amazon.com/SAML/Attributes/Role
 * attribute.
 * <ul>
 * <li>Okta: POST /api/v1/authn ({"username","password"}) gives a sessionToken; GET of the app link
 * /home/amazon_aws/... with ?onetimetoken= gives the sign-in form with the SAMLResponse.</li>
 * <li>ADFS: POST /adfs/ls/IdpInitiatedSignOn.aspx?loginToRp=urn:amazon:webservices with UserName
 * and Password.</li>
 * <li>PingFederate: POST /idp/startSSO.ping with pf.username and pf.pass.</li>
 * <li>Azure AD: POST /&lt;tenant&gt;/oauth2/token, password grant with requested_token_type saml2:
 * the SAML response as access_token.</li>
 * </ul>
 * A wrong login is a 401. Each sign-in is kept in {@link #getReceived()} as "provider:user".
 */
public class IdpStandIn {
    private final HttpServer server;
    private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();
    private final Map<String, List<String>> roles = new ConcurrentHashMap<String, List<String>>();
    private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public IdpStandIn(int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        this.server.createContext("/", this::handle);
    }

    public IdpStandIn addUser(String user, String password, String... rolePairs) {
        this.passwords.put(user, password);
        this.roles.put(user, List.of(rolePairs));
        return this;
    }

    public IdpStandIn start() {
        this.server.start();
        return this;
    }

    public void stop() {
        this.server.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + this.server.getAddress().getPort();
    }

    public List<String> getReceived() {
        return this.received;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = String.valueOf(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = AwsStandIn.form(body);
        if (path.equals("/api/v1/authn")) {
            String user = json(body, "username");
            if (!login("okta", user, json(body, "password"))) {
                AwsStandIn.send(ex, 401, "application/json", "{\"errorCode\":\"E0000004\",\"errorSummary\":\"Authentication failed\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            this.sessions.put(token, user);
            AwsStandIn.send(ex, 200, "application/json", "{\"status\":\"SUCCESS\",\"sessionToken\":\"" + token + "\"}");
        } else if (path.startsWith("/home/amazon_aws/")) {
            Map<String, String> q = AwsStandIn.form(query);
            String user = this.sessions.remove(String.valueOf(q.get("onetimetoken")));
            if (user == null) {
                AwsStandIn.send(ex, 401, "text/html", "<html>Sign in again</html>");
                return;
            }
            page(ex, user);
        } else if (path.equalsIgnoreCase("/adfs/ls/IdpInitiatedSignOn.aspx") && query.contains("loginToRp=urn%3Aamazon%3Awebservices")
                && login("adfs", form.get("UserName"), form.get("Password"))) {
            page(ex, form.get("UserName"));
        } else if (path.equals("/idp/startSSO.ping") && login("pingfederate", form.get("pf.username"), form.get("pf.pass"))) {
            page(ex, form.get("pf.username"));
        } else if (path.endsWith("/oauth2/token") && "password".equals(form.get("grant_type"))
                && "urn:ietf:params:oauth:token-type:saml2".equals(form.get("requested_token_type"))
                && login("azuread", form.get("username"), form.get("password"))) {
            AwsStandIn.send(ex, 200, "application/json", "{\"token_type\":\"Bearer\",\"expires_in\":3600,\"access_token\":\""
                    + saml(form.get("username")) + "\"}");
        } else {
            AwsStandIn.send(ex, 401, "text/html", "<html>The user name or password is incorrect.</html>");
        }
    }

    private boolean login(String provider, String user, String password) {
        boolean ok = user != null && password != null && password.equals(this.passwords.get(user));
        this.received.add(provider + ":" + user + (ok ? "" : " (refused)"));
        return ok;
    }

    private void page(HttpExchange ex, String user) throws IOException {
        AwsStandIn.send(ex, 200, "text/html", "<html><body><form method=\"post\" action=\"https://signin.aws.amazon.com/saml\">"
                + "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + saml(user) + "\"/></form></body></html>");
    }

    /** The base64 SAML response of the user. */
    private String saml(String user) {
        StringBuilder values = new StringBuilder();
        for (String pair : this.roles.get(user)) {
            values.append("<saml:AttributeValue>").append(pair).append("</saml:AttributeValue>");
        }
        String now = Instant.now().toString();
        String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
                + " ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>" + getUrl() + "</saml:Issuer>"
                + "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
                + "<saml:Assertion ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\"><saml:Issuer>" + getUrl()
                + "</saml:Issuer><saml:Subject><saml:NameID>" + user + "</saml:NameID></saml:Subject><saml:AttributeStatement>"
                + "<saml:Attribute Name=\"https://aws.amazon.com/SAML/Attributes/RoleSessionName\"><saml:AttributeValue>" + user
                + "</saml:AttributeValue></saml:Attribute><saml:Attribute Name=\"https://aws.amazon.com/SAML/Attributes/Role\">" + values
                + "</saml:Attribute></saml:AttributeStatement></saml:Assertion></samlp:Response>";
        return Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String json(String body, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        return m.find() ? m.group(1) : null;
    }

    /** Starts the stand-in: port, then user, password and one "roleArn,principalArn" pair. */
    public static void main(String[] args) throws Exception {
        IdpStandIn s = new IdpStandIn(Integer.parseInt(args[0]));
        if (args.length >= 4) {
            s.addUser(args[1], args[2], args[3]);
        }
        s.start();
        System.out.println("Identity provider stand-in (Okta, ADFS, PingFederate, Azure AD) on " + s.getUrl());
    }
}
