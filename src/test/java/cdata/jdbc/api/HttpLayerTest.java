/*
 * Runs scripts written to a temporary folder through the driver, with the connection's Url
 * pointing at a RestStandIn server that serves example/rest. Each test checks both the rows
 * returned and the requests the server records. A test writes its scripts with script and runs
 * them with EXEC. It then reads one column through column, or the error text through error. The
 * server starts before and stops after each test, so the received-request list holds only that
 * test's traffic.
 */
package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.RestStandIn;

/** The HTTP operations through the driver, against the REST stand-in serving example/rest. */
class HttpLayerTest {
    /**
     * Holds the script files and becomes the connection's Location.
     */
    @TempDir
    Path dir;
    private RestStandIn standIn;

    @BeforeEach
    void start() throws Exception {
        // The tests never assume a fixed port; they read it back through getPort and getUrl.
        this.standIn = new RestStandIn(0, new File("example/rest")).start();
    }

    @AfterEach
    void stop() {
        this.standIn.stop();
    }

    private void script(String name, String body) throws Exception {
        // Wraps the body in a script element whose info title is the file name. A file written as
        // Req.rsb is run with EXEC Req.
        Files.writeString(this.dir.resolve(name), "<script><info title='" + name + "'/>" + body + "</script>");
    }

    /** The column's value in each row of the statement. */
    private List<String> column(String extra, String sql, String column) throws SQLException {
        // Each call opens its own connection, so the settings in extra apply only to that
        // statement. The connection and result set both close on return.
        try (Connection conn = DriverManager.getConnection("jdbc:api:Location=" + this.dir + ";Url=" + this.standIn.getUrl() + ";" + extra);
                ResultSet rs = conn.createStatement().executeQuery(sql)) {
            List<String> values = new ArrayList<String>();
            while (rs.next()) {
                values.add(rs.getString(column));
            }
            return values;
        }
    }

    private String error(String extra, String sql) {
        // Fails the test unless the statement throws, then returns the exception's message.
        return assertThrows(SQLException.class, () -> column(extra, sql, "http:content")).getMessage();
    }

    @Test
    void requestOperationsGiveTheResponseAsRows() throws Exception {
        // Each call pushes one row, so the three rows come in call order. The &amp; is the XML
        // escape for the ampersand in the query string.
        script("Req.rsb", "<call op='urlRequest' url='people.json?offset=1&amp;limit=2' urltype='relative'><push/></call>"
                + "<call op='httpMethodRequest' url='echo' urltype='relative' httpmethod='PUT'><push/></call>"
                + "<call op='httpRequestConfig' url='echo' urltype='relative' postdata='a=1'><push/></call>");
        List<String> content = column("", "EXEC Req", "http:content");
        // The first response's nextLink moves the offset on by the limit: 1 plus 2 gives 3.
        assertTrue(content.get(0).startsWith("{\"nextLink\":\"" + this.standIn.getUrl() + "people.json?offset=3&limit=2\",\"people\":[{\"id\":2,"), content.get(0));
        assertTrue(content.get(1).startsWith("{\"method\":\"PUT\""), content.get(1));
        // A call with postdata and no httpmethod sends a POST carrying that body.
        assertEquals("POST", this.standIn.getReceived().get(2).method);
        assertEquals("a=1", this.standIn.getReceived().get(2).body);
        // This runs the script a second time, to read the status code of its third row.
        assertEquals("200", column("", "EXEC Req", "http:statuscode").get(2));
    }

    @Test
    void connectionSettingsReachTheServer() throws Exception {
        script("Echo.rsb", "<call op='urlRequest' url='echo' urltype='relative'><push/></call>");
        // The proxy is the server itself on its own port, so the request arrives carrying the
        // absolute URI checked below. ProxyUser and ProxyPassword turn into a Basic
        // Proxy-Authorization header.
        column("CustomHeaders=X-A: 1;UserAgent=probe/1.0;Cookies=s=abc;Timeout=5;ProxyServer=127.0.0.1;ProxyPort="
                + this.standIn.getPort() + ";ProxyUser=pu;ProxyPassword=pp", "EXEC Echo", "http:content");
        RestStandIn.Received r = this.standIn.getReceived().get(0);
        assertEquals("GET", r.method);
        assertEquals(this.standIn.getUrl() + "echo", r.uri);
        assertEquals("1", r.header("X-A"));
        assertEquals("probe/1.0", r.header("User-Agent"));
        assertEquals("abc", r.cookies.get("s"));
        assertEquals("Basic cHU6cHA=", r.header("Proxy-Authorization"));
    }

    @Test
    void invalidSettingsGiveTheirErrors() throws Exception {
        script("Echo.rsb", "<call op='urlRequest' url='echo' urltype='relative'><push/></call>");
        // Each bad setting is rejected with its own message.
        assertEquals("Unknown HTTP Protocol version: 3", error("HttpVersion=3", "EXEC Echo"));
        assertEquals("The ProxyServer property is invalid. Please remove http:// from the value.", error("ProxyServer=http://127.0.0.1", "EXEC Echo"));
        assertEquals("The ProxyServer property is invalid. Please remove the port from the value.", error("ProxyServer=127.0.0.1:81", "EXEC Echo"));
        assertTrue(error("SSLServerCert=-----BEGIN CERTIFICATE-----", "EXEC Echo").startsWith("Could not initialize platform trust store. Error: "));
        script("Ftp.rsb", "<call op='urlRequest' url='ftp://127.0.0.1/x'/>");
        // A URL that is not HTTP is refused even with no extra connection settings.
        assertEquals("The url must begin with http:// or https://", error("", "EXEC Ftp"));
    }

    @Test
    void errorResponseIsRetriedByItsRuleThenThrown() throws Exception {
        script("Missing.rsb", "<call op='urlRequest' url='missing.json' urltype='relative' errorretrypath='/json/error/code'"
                + " errorretryvalue='NotFound' errormaxreqretries='2' errorcodepath='/json/error/code' errormessagepath='/json/error/message'/>");
        // The code NotFound matches the retry value, so with two retries the request goes out
        // three times. The message joins the status, the code and the message read from the error
        // paths.
        assertEquals("HTTP protocol error. 404: NotFound: No such document: /missing.json", error("", "EXEC Missing"));
        assertEquals(3, this.standIn.getReceived().size());
        script("Other.rsb", "<call op='urlRequest' url='missing.json' urltype='relative' errorretrypath='/json/error/code' errorretryvalue='Busy'/>");
        // Busy does not match NotFound, so this run sends one request, bringing the total to four.
        error("", "EXEC Other");
        assertEquals(4, this.standIn.getReceived().size());
    }

    @Test
    void errorPathsAreFollowedFromTheRoot() throws Exception {
        script("Paths.rsb", "<call op='urlRequest' url='missing.json' urltype='relative' errorretrypath='/json/code' errorretryvalue='NotFound'"
                + " errormaxreqretries='1' errorcodepath='/json/code' errormessagepath='/json/error/message'/>");
        // Paths are read from the root and /json/code is absent, so nothing matches. No retry is
        // made, and the message has no code part.
        assertEquals("HTTP protocol error. 404: No such document: /missing.json", error("", "EXEC Paths"));
        assertEquals(1, this.standIn.getReceived().size());
    }

    @Test
    void authStepChosenByTheConnection() throws Exception {
        script("Auth.rsb", "<call op='connectionAuth' url='echo' urltype='relative'/>");
        // With a password, the auth step sends a Basic Authorization header. With only a user, it
        // adds user.name to the query instead.
        column("User=ann;Password=pw", "EXEC Auth", "http:content");
        column("User=ann", "EXEC Auth", "http:content");
        List<RestStandIn.Received> got = this.standIn.getReceived();
        assertEquals("Basic YW5uOnB3", got.get(0).header("Authorization"));
        assertEquals("/echo", got.get(0).uri);
        assertEquals("/echo?user.name=ann", got.get(1).uri);
        // The request made with only a user carries no cookie.
        assertNull(got.get(1).header("Cookie"));
    }
}
