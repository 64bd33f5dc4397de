// Stand-in for the sign-in services in front of an OData service (tests and README runs only):
// the SAP Business One Service Layer login and logout, the SAP BI platform logon token, and the
// SharePoint Online security token service with its idcrl cookie, on the ODataStandIn's server.
package standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One sign-in service, on the server of an ODataStandIn whose requests it then guards: a request
 * of the OData service needs what the sign-in gave (else 401).
 * <ul>
 * <li>{@code sapb1}: {@code POST /svc/Login} with {"CompanyDB", "UserName", "Password"} sets the
 * cookies B1SESSION and ROUTEID; {@code POST /svc/Logout} ends the session of its B1SESSION
 * cookie. Requests need a live B1SESSION cookie.</li>
 * <li>{@code sapbi}: {@code GET /biprws/logon/long} gives the logon form (attr auth
 * secEnterprise); a POST of the filled form gives the attr LogonToken. Requests need
 * X-SAP-LogonToken with a token given.</li>
 * <li>{@code sharepoint}: {@code POST /extSTS.srf}, a WS-Trust issue request with
 * UsernameToken, gives a BinarySecurityToken (or a fault for a wrong user or password);
 * {@code GET /_vti_bin/idcrl.svc/} with "Authorization: BPOSIDCRL token" sets the cookie
 * SPOIDCRL. Requests need that cookie.</li>
 * </ul>
 * The sign-in requests are kept in {@link #getReceived()} as "METHOD path body".
 */
public class SignInStandIn {
    private final String kind;
    private final String user;
    private final String password;
    private final String company;
    private final Set<String> live = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<String>());
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    /** The sign-in of the kind (sapb1, sapbi or sharepoint) for the user, on the service's server. */
    public SignInStandIn(ODataStandIn service, String kind, String user, String password, String company) {
        this.kind = kind;
        this.user = user;
        this.password = password;
        this.company = company;
        if (kind.equals("sapb1")) {
            service.getServer().createContext("/svc/Login", this::login);
            service.getServer().createContext("/svc/Logout", this::logout);
        } else if (kind.equals("sapbi")) {
            service.getServer().createContext("/biprws/logon/long", this::logon);
        } else {
            service.getServer().createContext("/extSTS.srf", this::sts);
            service.getServer().createContext("/_vti_bin/idcrl.svc/", this::idcrl);
        }
        service.setSignIn(this);
    }

    public List<String> getReceived() {
        return this.received;
    }

    /** The sessions (B1SESSION, SPOIDCRL) that are live now. */
    public Set<String> getLive() {
        return this.live;
    }

    /** Whether the request of the OData service carries what the sign-in gave. */
    boolean accepts(HttpExchange ex) {
        if (this.kind.equals("sapbi")) {
            return this.tokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("X-SAP-LogonToken")));
        }
        String name = this.kind.equals("sapb1") ? "B1SESSION" : "SPOIDCRL";
        return this.live.contains(cookie(ex, name));
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String c : header.split(";")) {
                if (c.trim().startsWith(name + "=")) {
                    return c.trim().substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private String body(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        this.received.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " " + body);
        return body;
    }

    private static String member(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
    }

    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<(?:[\\w-]+:)?" + name + "\\b[^>]*>([^<]*)</").matcher(xml);
        return m.find() ? unescape(m.group(1)) : null;
    }

    private static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    private void login(HttpExchange ex) throws IOException {
        String body = body(ex);
        if (!this.user.equals(member(body, "UserName")) || !this.password.equals(member(body, "Password"))
                || !this.company.equals(member(body, "CompanyDB"))) {
            send(ex, 401, "application/json", "{\"error\":{\"code\":-304,\"message\":{\"lang\":\"en-us\",\"value\":\"Fail to get DB Credentials\"}}}");
            return;
        }
        String session = UUID.randomUUID().toString();
        this.live.add(session);
        ex.getResponseHeaders().add("Set-Cookie", "B1SESSION=" + session + "; HttpOnly");
        ex.getResponseHeaders().add("Set-Cookie", "ROUTEID=.node1; path=/b1s");
        send(ex, 200, "application/json", "{\"SessionId\":\"" + session + "\",\"SessionTimeout\":30}");
    }

    private void logout(HttpExchange ex) throws IOException {
        body(ex);
        this.live.remove(cookie(ex, "B1SESSION"));
        send(ex, 204, null, "");
    }

    private void logon(HttpExchange ex) throws IOException {
        String body = body(ex);
        String ns = "http://www.sap.com/rws/bip";
        if (ex.getRequestMethod().equals("GET")) {
            send(ex, 200, "application/xml", "<attrs xmlns=\"" + ns + "\"><attr name=\"userName\" type=\"string\"></attr>"
                    + "<attr name=\"password\" type=\"string\"></attr>"
                    + "<attr name=\"auth\" type=\"string\" possibilities=\"secEnterprise,secLDAP,secWinAD\">secEnterprise</attr></attrs>");
            return;
        }
        Matcher u = Pattern.compile("<attr name=\"userName\"[^>]*>([^<]*)</attr>").matcher(body);
        Matcher p = Pattern.compile("<attr name=\"password\"[^>]*>([^<]*)</attr>").matcher(body);
        Matcher a = Pattern.compile("<attr name=\"auth\"[^>]*>([^<]*)</attr>").matcher(body);
        if (!u.find() || !p.find() || !a.find() || !unescape(u.group(1)).equals(this.user) || !unescape(p.group(1)).equals(this.password)
                || !a.group(1).equals("secEnterprise")) {
            send(ex, 401, "application/xml", "<error><error_code>FWM 00006</error_code><message>Logon failed.</message></error>");
            return;
        }
        String token = "\"" + UUID.randomUUID() + "\"";
        this.tokens.add(token);
        ex.getResponseHeaders().add("X-SAP-LogonToken", token);
        send(ex, 200, "application/xml", "<attrs xmlns=\"" + ns + "\"><attr name=\"LogonToken\" type=\"string\">" + token.replace("\"", "&quot;")
                + "</attr></attrs>");
    }

    private void sts(HttpExchange ex) throws IOException {
        String body = body(ex);
        if (!this.user.equals(element(body, "Username")) || !this.password.equals(element(body, "Password"))) {
            send(ex, 500, "application/soap+xml", "<S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\"><S:Body><S:Fault>"
                    + "<S:Code><S:Value>S:Sender</S:Value></S:Code><S:Reason><S:Text xml:lang=\"en-US\">Authentication Failure</S:Text></S:Reason>"
                    + "<S:Detail><psf:error xmlns:psf=\"http://schemas.microsoft.com/Passport/SoapServices/SOAPFault\"><psf:value>0x80048821</psf:value>"
                    + "<psf:internalerror><psf:code>0x80048821</psf:code><psf:text>Invalid username or password.</psf:text></psf:internalerror>"
                    + "</psf:error></S:Detail></S:Fault></S:Body></S:Envelope>");
            return;
        }
        String token = "t=" + UUID.randomUUID() + "&p=";
        this.tokens.add(token);
        send(ex, 200, "application/soap+xml", "<S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\"><S:Body>"
                + "<wst:RequestSecurityTokenResponse xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"><wst:RequestedSecurityToken>"
                + "<wsse:BinarySecurityToken xmlns:wsse=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" Id=\"Compact0\">"
                + token.replace("&", "&amp;") + "</wsse:BinarySecurityToken></wst:RequestedSecurityToken>"
                + "</wst:RequestSecurityTokenResponse></S:Body></S:Envelope>");
    }

    private void idcrl(HttpExchange ex) throws IOException {
        body(ex);
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        if (!auth.startsWith("BPOSIDCRL ") || !this.tokens.contains(auth.substring("BPOSIDCRL ".length()))) {
            send(ex, 401, "text/plain", "The security token is not valid.");
            return;
        }
        String cookie = UUID.randomUUID().toString().replace("-", "");
        this.live.add(cookie);
        ex.getResponseHeaders().add("Set-Cookie", "SPOIDCRL=" + cookie + "; path=/; secure; HttpOnly");
        send(ex, 200, "text/plain", "");
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        if (type != null) {
            ex.getResponseHeaders().add("Content-Type", type + ";charset=utf-8");
        }
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    /** Starts an OData stand-in (4.0) behind the sign-in of the kind: port kind user password [company]. */
    public static void main(String[] args) throws IOException {
        ODataStandIn service = new ODataStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8082, "4.0");
        String kind = args.length > 1 ? args[1] : "sapb1";
        new SignInStandIn(service, kind, args.length > 2 ? args[2] : "manager", args.length > 3 ? args[3] : "secret",
                args.length > 4 ? args[4] : "SBODEMO");
        service.start();
        System.out.println("OData stand-in behind the " + kind + " sign-in at " + service.getUrl());
    }
}
