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
        this.idp = new OAuthStandIn(0, "client1", "secret1", "alice", "pw1").start();
    }

    @AfterEach
    void stop() {
        this.idp.stop();
    }

    private Connection connect(String props) throws SQLException {
        String u = this.idp.getUrl();
        return DriverManager.getConnection("jdbc:api:Location=" + this.dir + ";OAuthClientId=client1;OAuthClientSecret=secret1;OAuthAuthorizationUrl="
                + u + "/authorize;OAuthAccessTokenUrl=" + u + "/token;CallbackUrl=http://127.0.0.1/cb;" + props);
    }

    /** The Location the stand-in's authorize endpoint redirects to for the URL. */
    private static String follow(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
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
            assertTrue(url.startsWith(this.idp.getUrl() + "/authorize?response_type=code&client_id=client1&redirect_uri=http%3A%2F%2F127.0.0.1%2Fcb"), url);
            assertTrue(url.contains("&scope=read") && url.contains("&state=s1") && url.contains("&code_challenge_method=S256"), url);
            String code = follow(url).replaceAll(".*code=([^&]*).*", "$1");
            rs = conn.createStatement().executeQuery("EXEC GetOAuthAccessToken @GrantType = 'CODE', @Verifier = '" + code + "', @PKCEVerifier = '" + verifier + "'");
            assertTrue(rs.next());
            assertFalse(rs.getString("OAuthAccessToken").isEmpty());
            assertEquals("3600", rs.getString("ExpiresIn"));
            assertFalse(rs.getString("OAuthRefreshToken").isEmpty());
        }
    }
}
