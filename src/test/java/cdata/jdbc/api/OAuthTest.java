/*
 * Drives the GetOAuthAuthorizationURL and GetOAuthAccessToken procedures, and authenticated table
 * reads, through the driver against an OAuthStandIn server started for each test. connect builds a
 * connection string with the client settings and the endpoints on that server, then appends each
 * test's properties. follow reads a redirect without following it. The tests cover the code flow
 * with PKCE, OAuth 1.0, password, refresh and client grants, setting checks, bearer tokens with
 * refresh on reads, and three Azure schemes, and they check the requests the server logged.
 */
package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.OAuthStandIn;

/** The OAuth procedures through the driver, against the OAuth stand-in. */
class OAuthTest {
    @TempDir
    Path dir;
    private OAuthStandIn idp;

    @BeforeEach
    void start() throws Exception {
        // The client and user credentials given here are the ones the connection strings below
        // use. A new server for each test keeps its request log starting empty, which the get(0)
        // and isEmpty checks rely on.
        this.idp = new OAuthStandIn(0, "client1", "secret1", "alice", "pw1").start();
    }

    @AfterEach
    void stop() {
        this.idp.stop();
    }

    /**
     * The properties go last. The OAuth 1.0 test appends a second OAuthAuthorizationUrl and
     * OAuthAccessTokenUrl and expects its own to be used, so a later key takes effect.
     */
    private Connection connect(String props) throws SQLException {
        String u = this.idp.getUrl();
        return DriverManager.getConnection("jdbc:api:Location=" + this.dir + ";OAuthClientId=client1;OAuthClientSecret=secret1;OAuthAuthorizationUrl="
                + u + "/authorize;OAuthAccessTokenUrl=" + u + "/token;CallbackUrl=http://127.0.0.1/cb;" + props);
    }

    /** The Location the stand-in's authorize endpoint redirects to for the URL. */
    private static String follow(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // With redirects off, getHeaderField sends the request and returns the redirect's Location
        // instead of fetching the callback URL; it returns null if the response has no Location.
        c.setInstanceFollowRedirects(false);
        String loc = c.getHeaderField("Location");
        c.disconnect();
        return loc;
    }

    @Test
    void authorizationCodeWithPkce() throws Exception {
        try (Connection conn = connect("OAuthVersion=2.0;AuthScheme=OAuthPKCE")) {
            ResultSet rs = conn.createStatement().executeQuery("EXEC GetOAuthAuthorizationURL @Scope = 'read', @State = 's1'");
            assertTrue(rs.next());
            String url = rs.getString("url");
            String verifier = rs.getString("PKCEVerifier");
            // The redirect URI appears percent-encoded in the query string.
            assertTrue(url.startsWith(this.idp.getUrl() + "/authorize?response_type=code&client_id=client1&redirect_uri=http%3A%2F%2F127.0.0.1%2Fcb"), url);
            assertTrue(url.contains("&scope=read") && url.contains("&state=s1") && url.contains("&code_challenge_method=S256"), url);
            // Keeps the value of the code parameter from the redirect Location; a Location without
            // code= would pass through unchanged.
            String code = follow(url).replaceAll(".*code=([^&]*).*", "$1");
            // The code goes in as Verifier, and the PKCE verifier from the first result goes back
            // with it to match the S256 challenge in the URL.
            rs = conn.createStatement().executeQuery("EXEC GetOAuthAccessToken @GrantType = 'CODE', @Verifier = '" + code + "', @PKCEVerifier = '" + verifier + "'");
            assertTrue(rs.next());
            assertFalse(rs.getString("OAuthAccessToken").isEmpty());
            assertEquals("3600", rs.getString("ExpiresIn"));
            assertFalse(rs.getString("OAuthRefreshToken").isEmpty());
        }
    }

    @Test
    void oauth1RequestAndAccessToken() throws Exception {
        try (Connection conn = connect("OAuthVersion=1.0;OAuthRequestTokenUrl=" + this.idp.getUrl() + "/request_token;OAuthAuthorizationUrl="
                + this.idp.getUrl() + "/authorize1;OAuthAccessTokenUrl=" + this.idp.getUrl() + "/access_token")) {
            // OAuth 1.0 first gets a request token. The result holds it as AuthToken, along with
            // AuthKey and a URL on the authorize1 endpoint.
            ResultSet rs = conn.createStatement().executeQuery("EXEC GetOAuthAuthorizationURL @SignMethod = 'HMAC-SHA256'");
            assertTrue(rs.next());
            String token = rs.getString("AuthToken");
            assertEquals(this.idp.getUrl() + "/authorize1?oauth_token=" + token, rs.getString("url"));
            String page = new String(new URL(rs.getString("url")).openStream().readAllBytes());
            // The page is read as text and everything through oauth_verifier= is dropped. Since .
            // does not match a line break, only the line holding it is cut.
            String verifier = page.replaceAll(".*oauth_verifier=", "");
            // rs.getString("AuthKey") is evaluated while rs still holds the first result, before
            // the assignment replaces it.
            rs = conn.createStatement().executeQuery("EXEC GetOAuthAccessToken @SignMethod = 'HMAC-SHA256', @AuthToken = '" + token + "', @AuthKey = '"
                    + rs.getString("AuthKey") + "', @Verifier = '" + verifier + "'");
            assertTrue(rs.next());
            assertFalse(rs.getString("OAuthAccessToken").isEmpty());
            assertFalse(rs.getString("OAuthAccessTokenSecret").isEmpty());
        }
    }

    @Test
    void passwordGrantThenRefresh() throws Exception {
        try (Connection conn = connect("OAuthVersion=2.0;AuthScheme=OAuthPassword;User=alice;Password=pw1")) {
            // With AuthScheme=OAuthPassword and User and Password in the connection, the call
            // needs no arguments.
            ResultSet rs = conn.createStatement().executeQuery("EXEC GetOAuthAccessToken");
            assertTrue(rs.next());
            String refresh = rs.getString("OAuthRefreshToken");
            rs = conn.createStatement().executeQuery("EXEC GetOAuthAccessToken @GrantType = 'REFRESH', @OAuthRefreshToken = '" + refresh + "'");
            assertTrue(rs.next());
            assertFalse(rs.getString("OAuthAccessToken").isEmpty());
            // A refresh token is good once.
            String again = "EXEC GetOAuthAccessToken @GrantType = 'REFRESH', @OAuthRefreshToken = '" + refresh + "'";
            assertTrue(assertThrows(SQLException.class, () -> conn.createStatement().executeQuery(again)).getMessage().contains("invalid_grant"));
        }
    }

    @Test
    void clientGrantWithWrongSecretIsRefused() throws Exception {
        try (Connection conn = connect("OAuthVersion=2.0;AuthScheme=OAuthClient")) {
            ResultSet rs = conn.createStatement().executeQuery("EXEC GetOAuthAccessToken");
            assertTrue(rs.next());
            assertEquals("3600", rs.getString("ExpiresIn"));
            // An argument to the procedure overrides the connection's OAuthClientSecret for this
            // one call.
            String bad = "EXEC GetOAuthAccessToken @OAuthClientSecret = 'wrong'";
            assertTrue(assertThrows(SQLException.class, () -> conn.createStatement().executeQuery(bad)).getMessage().contains("client secret is wrong"));
        }
    }

    @Test
    void settingsAreChecked() throws Exception {
        try (Connection conn = connect("OAuthVersion=2.0")) {
            assertEquals("OAuthVersion should be set to one of these values: 1.0,2.0", error(conn, "EXEC GetOAuthAuthorizationURL @OAuthVersion = '3.0'"));
            assertEquals("SignMethod should be set to one of these values: HMAC-SHA1,HMAC-SHA256,RSA-SHA1,PLAINTEXT",
                    error(conn, "EXEC GetOAuthAccessToken @SignMethod = 'MD5'"));
            assertEquals("ResponseType should be set to one of these values: CODE,IMPLICIT", error(conn, "EXEC GetOAuthAuthorizationURL @ResponseType = 'x'"));
            assertEquals("firewall_type should be set to one of these values: NONE,TUNNEL,SOCKS4,SOCKS5",
                    error(conn, "EXEC GetOAuthAuthorizationURL @firewall_type = 'x'"));
            // UsePKCE with AuthMode WEB needs a PKCEVerifier argument for the token call.
            assertEquals("PKCEVerifier is required when getting access tokens with UsePKCE=true",
                    error(conn, "EXEC GetOAuthAccessToken @UsePKCE = 'true', @AuthMode = 'WEB'"));
        }
        // A connection without OAuthClientId fails its check, and the message names
        // GetUserAuthorizationURL.
        try (Connection conn = DriverManager.getConnection("jdbc:api:Location=" + this.dir + ";OAuthAuthorizationUrl=" + this.idp.getUrl() + "/authorize")) {
            assertEquals("The attribute OAuthClientId is required by GetUserAuthorizationURL.", error(conn, "EXEC GetOAuthAuthorizationURL @OAuthVersion = '2.0'"));
        }
    }

    private static String error(Connection conn, String sql) {
        return assertThrows(SQLException.class, () -> conn.createStatement().executeQuery(sql)).getMessage();
    }

    @Test
    void restReadSendsBearerAndRefreshesExpiredToken() throws Exception {
        java.nio.file.Files.writeString(this.dir.resolve("Items.rsd"), "<script><info title='Items' methods='GET'><output name='id' datatype='int'/><output name='name'/></info>"
                + "<get><call op='jsonQuery' uri='[_connection.Url]api/items' repeatelement='$.items'><push/></call></get></script>");
        // The first connection only obtains a refresh token through the password grant. The second
        // starts from that refresh token with no access token.
        String refresh;
        try (Connection conn = connect("OAuthVersion=2.0;AuthScheme=OAuthPassword;User=alice;Password=pw1")) {
            ResultSet rs = conn.createStatement().executeQuery("EXEC GetOAuthAccessToken");
            assertTrue(rs.next());
            refresh = rs.getString("OAuthRefreshToken");
        }
        // Tokens that expire within the minute are refreshed before each request.
        this.idp.setExpiresIn(30);
        try (Connection conn = connect("OAuthVersion=2.0;AuthScheme=OAuth;Url=" + this.idp.getUrl() + "/;OAuthRefreshToken=" + refresh)) {
            // With a 30-second lifetime, each of the two reads refreshes first. The log therefore
            // holds two refresh_token grants, none of them from the first connection's password
            // grant.
            for (int i = 0; i < 2; i++) {
                ResultSet rs = conn.createStatement().executeQuery("SELECT name FROM Items WHERE id = 2");
                assertTrue(rs.next());
                assertEquals("two", rs.getString(1));
            }
        }
        List<String> got = this.idp.getReceived();
        assertEquals(2, got.stream().filter(r -> r.contains("grant_type=refresh_token")).count(), got.toString());
        // Each GET of the items path carries the token as a Bearer authorization, in the form the
        // server logs it.
        assertTrue(got.stream().filter(r -> r.startsWith("GET /api/items")).allMatch(r -> r.contains("auth=Bearer ")), got.toString());
    }

    @Test
    void azureServicePrincipalGetsAppScopeTokenFromTenantEndpoint() throws Exception {
        java.nio.file.Files.writeString(this.dir.resolve("Items.rsd"), "<script><info title='Items' methods='GET'><output name='id' datatype='int'/></info>"
                + "<get><call op='jsonQuery' uri='[_connection.Url]api/items' repeatelement='$.items'><push/></call></get></script>");
        // The token request goes to a path under the tenant with the v2.0 endpoint, and the
        // configured scope is sent in its .default form.
        try (Connection conn = DriverManager.getConnection("jdbc:api:Location=" + this.dir + ";Url=" + this.idp.getUrl() + "/;AuthScheme=AzureServicePrincipal;"
                + "AzureEnvironment=" + this.idp.getUrl() + ";AzureTenant=t1;OAuthEndpointVersion=2.0;Scope=https://api.example.com/read;"
                + "OAuthClientId=client1;OAuthClientSecret=secret1")) {
            ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM Items");
            assertTrue(rs.next());
            // The items response holds two entries, counted by COUNT(*).
            assertEquals(2, rs.getInt(1));
        }
        // Index 0 is the token request, which is made before the items read.
        String token = this.idp.getReceived().get(0);
        assertTrue(token.startsWith("POST /t1/oauth2/v2.0/token") && token.contains("grant_type=client_credentials")
                && token.contains("scope=https%3A%2F%2Fapi.example.com%2F.default"), token);
    }

    @Test
    void azureCertificateAssertionTokenOnRestRead() throws Exception {
        // The PKCS12 file comes from the test resources. Its certificate named app is given to the
        // server, which can then check the signed client assertion.
        String cert = Path.of(getClass().getResource("/oauth-app.p12").toURI()).toString();
        java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
        try (java.io.InputStream in = new java.io.FileInputStream(cert)) {
            ks.load(in, "testpw".toCharArray());
        }
        this.idp.setCertificate((java.security.cert.X509Certificate) ks.getCertificate("app"));
        java.nio.file.Files.writeString(this.dir.resolve("Items.rsd"), "<script><info title='Items' methods='GET'><output name='id' datatype='int'/></info>"
                + "<get><call op='jsonQuery' uri='[_connection.Url]api/items' repeatelement='$.items'><push/></call></get></script>");
        try (Connection conn = DriverManager.getConnection("jdbc:api:Location=" + this.dir + ";Url=" + this.idp.getUrl() + "/;AuthScheme=AzureServicePrincipalCert;"
                + "AzureEnvironment=" + this.idp.getUrl() + ";AzureTenant=t1;OAuthClientId=client1;OAuthJWTCert=" + cert + ";OAuthJWTCertPassword=testpw")) {
            ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM Items");
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
        }
        String token = this.idp.getReceived().get(0);
        // With no OAuthEndpointVersion, the token path has no v2.0, and a signed client_assertion
        // takes the place of the client secret.
        assertTrue(token.startsWith("POST /t1/oauth2/token") && token.contains("client_assertion=") && !token.contains("client_secret"), token);
    }

    @Test
    void azureManagedIdentityTokenOnRestRead() throws Exception {
        java.nio.file.Files.writeString(this.dir.resolve("Items.rsd"), "<script><info title='Items' methods='GET'><output name='id' datatype='int'/></info>"
                + "<get><call op='jsonQuery' uri='[_connection.Url]api/items' repeatelement='$.items'><push/></call></get></script>");
        // AzureMetadataEndpointOverride points the managed identity token request at the server.
        try (Connection conn = DriverManager.getConnection("jdbc:api:Location=" + this.dir + ";Url=" + this.idp.getUrl() + "/;AuthScheme=AzureMSI;"
                + "AzureResource=https://api.example.com;AzureMetadataEndpointOverride=" + this.idp.getUrl())) {
            ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM Items");
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
        }
        String token = this.idp.getReceived().get(0);
        assertTrue(token.startsWith("GET /metadata/identity/oauth2/token?api-version=2018-02-01&resource=https%3A%2F%2Fapi.example.com"), token);
    }

    @Test
    void azureCertificateSchemeNeedsTheCertificate() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:api:Location=" + this.dir + ";Url=" + this.idp.getUrl() + "/;AuthScheme=AzureServicePrincipalCert;"
                + "AzureEnvironment=" + this.idp.getUrl() + ";AzureTenant=t1;OAuthClientId=client1")) {
            java.nio.file.Files.writeString(this.dir.resolve("Items.rsd"), "<script><info title='Items' methods='GET'><output name='id' datatype='int'/></info>"
                    + "<get><call op='jsonQuery' uri='[_connection.Url]api/items' repeatelement='$.items'><push/></call></get></script>");
            SQLException e = assertThrows(SQLException.class, () -> conn.createStatement().executeQuery("SELECT COUNT(*) FROM Items"));
            assertTrue(e.getMessage().contains("The OAuthJWTCert connection property is required"), e.getMessage());
        }
        // The missing certificate is caught before any request is sent, so the server's log stays
        // empty.
        assertTrue(this.idp.getReceived().isEmpty());
    }
}
