/*
 * Runs SQL through the JDBC driver against a local ODataStandIn server and checks both the rows
 * returned and the HTTP requests the server logged. Each test starts a fresh server with an OData
 * version, opens connections whose URL adds properties such as batching, CSRF tokens or a sign-in
 * scheme, then inspects getReceived in order, so request indexes depend on everything sent before.
 * Server state lasts for the whole test across connections, and stop shuts it down after each
 * test.
 */
package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.ODataStandIn;
import standin.SignInStandIn;

/** OData reads and writes through the driver on the table scripts of example/odata, against the OData stand-in. */
class ODataTest {
    /**
     * Set by start at the beginning of each test and stopped after it; every test calls start
     * before connecting.
     */
    private ODataStandIn standIn;

    private ODataStandIn start(String version) throws Exception {
        // Port 0 lets the server pick a free port; the version is what the server announces and
        // what the driver has to detect.
        this.standIn = new ODataStandIn(0, version).start();
        // Returned so a test can configure the server further, as the CSRF test does.
        return this.standIn;
    }

    @AfterEach
    void stop() {
        this.standIn.stop();
    }

    private Connection connect(String extra) throws SQLException {
        // Location points the driver at the table scripts and Url at the running server; extra
        // appends properties such as UseBatchRequests=true.
        return DriverManager.getConnection("jdbc:api:Location=example/odata;Url=" + this.standIn.getUrl() + ";" + extra);
    }

    private static List<String> rows(ResultSet rs, String... columns) throws SQLException {
        List<String> rows = new ArrayList<String>();
        while (rs.next()) {
            StringBuilder sb = new StringBuilder();
            for (String c : columns) {
                // A "|" goes before each value except the first; a null value appears as the text
                // "null".
                sb.append(sb.length() > 0 ? "|" : "").append(rs.getString(c));
            }
            rows.add(sb.toString());
        }
        return rows;
    }

    /** The requests the stand-in received, as "METHOD uri". */
    private List<String> requests() {
        // Rebuilt on each call, so it holds every request up to that moment, including those from
        // earlier connections in the same test.
        List<String> list = new ArrayList<String>();
        for (ODataStandIn.Received r : this.standIn.getReceived()) {
            list.add(r.method + " " + r.uri);
        }
        return list;
    }

    private ODataStandIn.Received last() {
        // Most recent request; fails with an index error if nothing was received yet.
        return this.standIn.getReceived().get(this.standIn.getReceived().size() - 1);
    }

    @Test
    void selectReadsTheEntitySetWithSelectAndExpand() throws Exception {
        start("4.0");
        try (Connection conn = connect("")) {
            Statement st = conn.createStatement();
            assertEquals(List.of("1|First|12.50|Oslo|Main 1|5|W/\"1\""), rows(st.executeQuery("SELECT * FROM Orders"),
                    "OrderID", "Name", "Amount", "Address_City", "Address_Street", "CustomerID", "etag"));
            // Index 1 is the entity-set read: SELECT * becomes a $select of the declared
            // properties, the Address_City and Address_Street columns come from the single complex
            // property Address, and CustomerID comes from the expanded Customer.
            assertEquals("GET /svc/Orders?$select=OrderID,Name,Amount,Address&$expand=Customer", requests().get(1));
            assertEquals(List.of("1|a|2"), rows(st.executeQuery("SELECT * FROM Items WHERE OrderID = 1 AND Line = 'a'"), "OrderID", "Line", "Qty"));
            // Equality on every key column turns into a key predicate in the path instead of a
            // filter, with the quotes percent-encoded as %27.
            assertEquals("GET /svc/Items(OrderID=1,Line=%27a%27)?$select=OrderID,Line,Qty", requests().get(2));
        }
    }

    @Test
    void readByAKeyThatMatchesNothingGivesNoRows() throws Exception {
        start("4.0");
        try (Connection conn = connect("")) {
            // A key that matches no entity gives an empty result rather than an SQLException.
            assertEquals(List.of(), rows(conn.createStatement().executeQuery("SELECT * FROM Items WHERE OrderID = 31 AND Line = 'zz'"), "Line"));
        }
    }

    @Test
    void theKeyOfTheCreatedEntityIsWrittenBackAsItsValue() throws Exception {
        start("4.0");
        // The same insert goes once directly and once inside a batch; each run uses its own Line
        // value so the two keys do not collide on the shared server.
        for (String[] run : new String[][] { { "", "m" }, { "UseBatchRequests=true", "b" } }) {
            try (Connection conn = connect(run[0])) {
                conn.createStatement().executeUpdate("INSERT INTO Items (OrderID, Line, Qty) VALUES (32, '" + run[1] + "', 1)");
                // The expected identity is that run's Line value, read from the created entity,
                // for both the direct and the batched insert.
                assertEquals(List.of(run[1]), rows(conn.createStatement().executeQuery("SELECT @@IDENTITY"), "@@IDENTITY"));
            }
        }
    }

    @Test
    void insertSendsTheEntityWithItsBindAndComplexProperty() throws Exception {
        start("4.0");
        try (Connection conn = connect("")) {
            assertEquals(1, conn.createStatement().executeUpdate(
                    "INSERT INTO Orders (OrderID, Name, Amount, Address_City, Address_Street, CustomerID) VALUES (2, 'Second', 3.5, 'Bergen', 'Quay 2', 7)"));
        }
        ODataStandIn.Received post = last();
        assertEquals("POST /svc/Orders", post.method + " " + post.uri);
        assertEquals("application/json", post.header("Content-Type"));
        assertTrue(post.body.contains("\"@odata.type\": \"#NS.Order\"") && post.body.contains("\"Address\": {\"City\": \"Bergen\", \"Street\": \"Quay 2\"}")
                && post.body.contains("\"Customer@odata.bind\":     \"/Customers(7)\"") && !post.body.contains("CustomerID"), post.body);
        // Checks what the server stored: the bound customer as Customer and a version counter of 1
        // for a new entity.
        assertEquals("{Address={City=Bergen, Street=Quay 2}, Amount=3.5, Name=Second, OrderID=2, Customer=7, @version=1}",
                this.standIn.entity("Orders", "2").toString());
    }

    @Test
    void insertAsAtomEntryWithItsLink() throws Exception {
        start("4.0");
        try (Connection conn = connect("")) {
            assertEquals(1, conn.createStatement().executeUpdate("INSERT INTO OrdersAtom (OrderID, Name, Address_City, CustomerID) VALUES (3, 'Third', 'Oslo', 5)"));
            ODataStandIn.Received post = last();
            // The OrdersAtom script sends the same kind of insert as an Atom entry instead of
            // JSON.
            assertEquals("application/atom+xml", post.header("Content-Type"));
            // The customer goes as a related-entity link to /Customers(5) and Address as a typed
            // complex element holding only the columns given.
            assertTrue(post.body.contains("<link rel=\"http://docs.oasis-open.org/odata/ns/related/Customer\" type=\"application/atom+xml;type=entry\" href=\"/Customers(5)\"")
                    && post.body.contains("<d:Address m:type=\"NS.Address\"><d:City>Oslo</d:City></d:Address>"), post.body);
            assertEquals(List.of("3|Third|Oslo"), rows(conn.createStatement().executeQuery("SELECT * FROM OrdersAtom WHERE OrderID = 3"), "OrderID", "Name", "Address_City"));
        }
    }

    @Test
    void updateAndDeleteAddressTheEntityByItsKeyAndEtag() throws Exception {
        start("4.0");
        try (Connection conn = connect("")) {
            Statement st = conn.createStatement();
            // The etag column is used only as a condition: it travels as If-Match on a PATCH to
            // the key path, not as a property.
            assertEquals(1, st.executeUpdate("UPDATE Orders SET Name = 'Renamed' WHERE OrderID = 1 AND etag = 'W/\"1\"'"));
            assertEquals("PATCH /svc/Orders(1)", requests().get(requests().size() - 1));
            assertEquals("W/\"1\"", last().header("If-Match"));
            assertEquals("Renamed", this.standIn.entity("Orders", "1").get("Name"));
            // The first update changed the entity, so the same etag is now stale and the server's
            // 412 surfaces as an SQLException with its status text.
            String stale = assertThrows(SQLException.class, () -> st.executeUpdate("UPDATE Orders SET Name = 'Again' WHERE OrderID = 1 AND etag = 'W/\"1\"'")).getMessage();
            assertTrue(stale.contains("412 Precondition Failed"), stale);
            assertEquals(1, st.executeUpdate("DELETE FROM Items WHERE OrderID = 1 AND Line = 'a'"));
            assertEquals("DELETE /svc/Items(OrderID=1,Line=%27a%27)", requests().get(requests().size() - 1));
            assertNull(this.standIn.entity("Items", "OrderID=1,Line=a"));
            // A DELETE that does not fix every key column is rejected with this message.
            String noKey = assertThrows(SQLException.class, () -> st.executeUpdate("DELETE FROM Items WHERE Qty = 2")).getMessage();
            assertTrue(noKey.contains("The DELETE of Items needs the values of its key columns."), noKey);
        }
    }

    @Test
    void upsertPutsTheEntityByItsKeyOrAlternateKey() throws Exception {
        start("4.0");
        try (Connection conn = connect("")) {
            Statement st = conn.createStatement();
            // Without ProductID the PUT addresses the entity by its alternate key Code; the server
            // creates it and assigns ID 101.
            assertEquals(1, st.executeUpdate("UPSERT INTO Products (Code, Name) VALUES ('P-2', 'Pencil')"));
            assertEquals("PUT /svc/Products(Code=%27P-2%27)", requests().get(requests().size() - 1));
            // With ProductID given, the primary key wins and the PUT replaces product 1.
            assertEquals(1, st.executeUpdate("UPSERT INTO Products (ProductID, Code, Name) VALUES (1, 'P-1', 'Pen 2')"));
            assertEquals("PUT /svc/Products(1)", requests().get(requests().size() - 1));
            assertEquals(List.of("101|P-2|Pencil", "1|P-1|Pen 2"), rows(st.executeQuery("SELECT * FROM Products"), "ProductID", "Code", "Name"));
        }
    }

    @Test
    void versionIsDetectedFromTheServiceAndShapesTheRequests() throws Exception {
        // Version 2.0 makes the driver read $metadata first, as request 0 shows, and shape later
        // requests for that version.
        start("2.0");
        try (Connection conn = connect("")) {
            assertEquals(List.of("1|12.50|Oslo"), rows(conn.createStatement().executeQuery("SELECT * FROM Orders"), "OrderID", "Amount", "Address_City"));
            conn.createStatement().executeUpdate("INSERT INTO Orders (OrderID, Name) VALUES (4, 'Fourth')");
        }
        assertEquals("GET /svc/$metadata", requests().get(0));
        // Version 2.0 requests carry a DataServiceVersion header, and the JSON names the entity
        // type in a __metadata object rather than @odata.type.
        assertEquals("2.0", last().header("DataServiceVersion"));
        assertTrue(last().body.contains("\"__metadata\": {\"type\": \"NS.Order\"}"), last().body);
    }

    @Test
    void csrfTokenIsFetchedAndFetchedAgainOnceAfterA403() throws Exception {
        // requireCsrfToken makes the server refuse writes without a valid token; UseCSRFToken
        // makes the driver fetch one with a GET to the service root.
        start("4.0").requireCsrfToken();
        try (Connection conn = connect("UseCSRFToken=true")) {
            Statement st = conn.createStatement();
            st.executeUpdate("INSERT INTO Items (OrderID, Line, Qty) VALUES (1, 'b', 1)");
            // Expiring the token makes the next POST fail with 403 and forces a second fetch.
            this.standIn.expireToken();
            st.executeUpdate("INSERT INTO Items (OrderID, Line, Qty) VALUES (1, 'c', 1)");
        }
        List<String> fetches = new ArrayList<String>();
        for (ODataStandIn.Received r : this.standIn.getReceived()) {
            if ("Fetch".equals(r.header("X-CSRF-Token"))) {
                fetches.add(r.uri);
            }
        }
        assertEquals(List.of("/svc/", "/svc/"), fetches);
        // The expected order shows one refused POST, one new fetch and one retry; a second refusal
        // would mean a loop or an error.
        assertEquals(List.of("GET /svc/", "POST /svc/Items", "POST /svc/Items", "GET /svc/", "POST /svc/Items"), requests());
        assertEquals("1", this.standIn.entity("Items", "OrderID=1,Line=c").get("Qty").toString());
    }

    @Test
    void batchResultsAreWrittenBackToTheRow() throws Exception {
        start("4.0");
        try (Connection conn = connect("UseBatchRequests=true")) {
            Statement st = conn.createStatement();
            assertEquals(1, st.executeUpdate("INSERT INTO Items (OrderID, Line, Qty) VALUES (2, 'x', 4)"));
            // Index 1 is the batch, after the request at index 0.
            ODataStandIn.Received batch = this.standIn.getReceived().get(1);
            assertEquals("POST /svc/$batch", batch.method + " " + batch.uri);
            assertTrue(batch.header("Content-Type").startsWith("multipart/mixed; boundary=batch_"));
            // Inside the batch the insert sits in a changeset as a raw HTTP request with a path
            // relative to the service root.
            assertTrue(batch.body.contains("Content-Type: multipart/mixed; boundary=changeset_") && batch.body.contains("POST Items HTTP/1.1\r\n"), batch.body);
            assertEquals("4", this.standIn.entity("Items", "OrderID=2,Line=x").get("Qty").toString());
            String failed = assertThrows(SQLException.class, () -> st.executeUpdate("INSERT INTO Items (OrderID, Line, Qty) VALUES (2, 'x', 5)")).getMessage();
            // The duplicate key fails inside the batch; the driver reports the inner status and
            // the server's message as an SQLException.
            assertTrue(failed.contains("The batch request failed: 409 Conflict: The entity already exists."), failed);
        }
    }

    @Test
    void sapBusinessOneSignsInAndOutWithCookies() throws Exception {
        start("4.0");
        // Gives the server a sign-in endpoint for the sapb1 scheme that accepts only these
        // credentials and this company.
        SignInStandIn signIn = new SignInStandIn(this.standIn, "sapb1", "manager", "secret", "SBODEMO");
        try (Connection conn = connect("AuthScheme=SAPBusinessOne;User=manager;Password=secret;CompanyDB=SBODEMO")) {
            assertEquals(1, rows(conn.createStatement().executeQuery("SELECT * FROM Products"), "Code").size());
            // The session the server issued at login must come back as the B1SESSION cookie on
            // data requests.
            String session = signIn.getLive().iterator().next();
            assertTrue(last().header("Cookie").contains("B1SESSION=" + session), last().header("Cookie"));
            rows(conn.createStatement().executeQuery("SELECT * FROM Products"), "Code");
        }
        assertTrue(signIn.getReceived().get(0).startsWith("POST /svc/Login {\"CompanyDB\": \"SBODEMO\", \"UserName\": \"manager\", \"Password\": \"secret\"}"));
        // Entry 1 being the logout shows the second query reused the session, and closing the
        // connection signed out.
        assertTrue(signIn.getReceived().get(1).startsWith("POST /svc/Logout"), signIn.getReceived().toString());
        try (Connection conn = connect("AuthScheme=SAPBusinessOne;User=manager;Password=wrong;CompanyDB=SBODEMO")) {
            String message = assertThrows(SQLException.class, () -> conn.createStatement().executeQuery("SELECT * FROM Products")).getMessage();
            // A wrong password surfaces as a 401 at the first query, not when connecting.
            assertTrue(message.contains("401"), message);
        }
    }

    @Test
    void sapBiLogonTokenIsSentAsHeader() throws Exception {
        start("4.0");
        SignInStandIn signIn = new SignInStandIn(this.standIn, "sapbi", "ann", "pw&1", null);
        try (Connection conn = connect("AuthScheme=SAPBIPlatform;User=ann;Password=pw&1")) {
            assertEquals(1, rows(conn.createStatement().executeQuery("SELECT * FROM Products"), "Code").size());
        }
        assertEquals("GET /biprws/logon/long ", signIn.getReceived().get(0));
        // The password goes inside an XML body, so its & must be escaped as &amp;.
        assertTrue(signIn.getReceived().get(1).contains("<attr name=\"password\" type=\"string\">pw&amp;1</attr>"), signIn.getReceived().get(1));
        // The logon token goes back in the X-SAP-LogonToken header, wrapped in quotes.
        assertTrue(last().header("X-SAP-LogonToken").startsWith("\""));
        assertEquals("GET /svc/Products?$select=ProductID,Code,Name", last().method + " " + last().uri);
    }

    @Test
    void sharePointOnlineCookieComesThroughTheTokenService() throws Exception {
        start("4.0");
        SignInStandIn signIn = new SignInStandIn(this.standIn, "sharepoint", "ann@contoso.com", "pw", null);
        // The token service URL points at the same server's port, so one process serves both
        // sign-in and data.
        String sts = "SharePointSTSUrl=http://127.0.0.1:" + this.standIn.getPort() + "/extSTS.srf;AuthScheme=SharePointOnline;User=ann@contoso.com";
        try (Connection conn = connect(sts + ";Password=pw")) {
            assertEquals(1, rows(conn.createStatement().executeQuery("SELECT * FROM Products"), "Code").size());
        }
        // The cookie issued by the token service is sent on the data requests.
        assertTrue(last().header("Cookie").startsWith("SPOIDCRL="), last().header("Cookie"));
        assertTrue(signIn.getReceived().get(0).contains("<o:Username>ann@contoso.com</o:Username>"));
        try (Connection conn = connect(sts + ";Password=bad")) {
            String message = assertThrows(SQLException.class, () -> conn.createStatement().executeQuery("SELECT * FROM Products")).getMessage();
            // A rejected sign-in wraps the server's 500 text in the driver's sign-in error
            // message.
            assertTrue(message.contains("SharePoint Online sign-in failed: HTTP protocol error. 500: Invalid username or password."), message);
        }
    }
}
