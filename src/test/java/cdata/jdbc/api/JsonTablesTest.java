/*
 * Runs jsonRead and jsonQuery table scripts through the driver against a RestStandIn server
 * started for each test. The scripts come either from the example folder or from a temporary
 * folder. table writes a script, and rows opens a fresh connection whose Url points at the server
 * and flattens the result. received and bodies slice the server's request log from a given index,
 * so each check sees only its own query's requests. The tests cover row extraction, WHERE
 * conditions pushed into requests, paging in the URL and in a JSON body, per-source errors and
 * local file reads.
 */
package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.RestStandIn;

/** The JSON tables (operation jsonRead) through the driver, against the REST stand-in serving example/rest and local files. */
class JsonTablesTest {
    /**
     * These are three plain output columns shared by the paging, body and error tests; rows prints
     * them as id, name and city.
     */
    private static final String PEOPLE = "<output name='id'/><output name='name'/><output name='city'/>";
    @TempDir
    Path dir;
    private RestStandIn standIn;

    @BeforeEach
    void start() throws Exception {
        // A new server for each test keeps getReceived starting at index 0, which received(0),
        // bodies(0) and the get(0) checks rely on.
        this.standIn = new RestStandIn(0, new File("example/rest")).start();
    }

    @AfterEach
    void stop() {
        this.standIn.stop();
    }

    /** A table script in the temporary folder: its columns, and the jsonRead call with the attributes. */
    private void table(String name, String columns, String attributes) throws Exception {
        // The attributes go into the call element as raw XML text, so callers write & as &amp; and
        // < as &lt;. Writing the same name again replaces the script, which the J, S and E tests
        // use to change a table between queries.
        Files.writeString(this.dir.resolve(name + ".rsd"), "<script><info title='" + name + "' methods='GET'>" + columns
                + "</info><get><call op='jsonRead' " + attributes + "><push/></call></get></script>");
    }

    /** Each row as "label=value|...". */
    private List<String> rows(String location, String sql) throws SQLException {
        // Each call opens its own connection with Url set to the server, so [_connection.Url] in a
        // script resolves to it. Both the connection and the result are closed before the list
        // returns.
        try (Connection conn = DriverManager.getConnection("jdbc:api:Location=" + location + ";Url=" + this.standIn.getUrl());
                ResultSet rs = conn.createStatement().executeQuery(sql)) {
            List<String> rows = new ArrayList<String>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    // Columns are joined in result order as label=value; a SQL NULL shows as the
                    // text null through StringBuilder.append.
                    sb.append(i > 1 ? "|" : "").append(md.getColumnLabel(i)).append('=').append(rs.getString(i));
                }
                rows.add(sb.toString());
            }
            return rows;
        }
    }

    /** The URIs the stand-in received, from the index on. */
    private List<String> received(int from) {
        List<String> uris = new ArrayList<String>();
        // Copies the URIs of requests from index from up to the current end of the log; a from
        // past the end makes subList throw.
        for (RestStandIn.Received r : this.standIn.getReceived().subList(from, this.standIn.getReceived().size())) {
            uris.add(r.uri);
        }
        return uris;
    }

    @Test
    void selectGivesTheRowsOfTheRepeatElementAndChildTablesFromTheServerOrAFile() throws Exception {
        assertEquals(List.of("id=1|name=Ann|city=Oslo", "id=2|name=Bob|city=Lyon", "id=3|name=Cid|city=Rome", "id=4|name=Dee|city=Graz",
                "id=5|name=Eve|city=Kiel"), rows("example", "SELECT * FROM PeopleJson"));
        List<String> lines = List.of("order=A1|customer=Ann|sku=x1|qty=2", "order=A1|customer=Ann|sku=y2|qty=1", "order=B2|customer=Bob|sku=z3|qty=5");
        assertEquals(lines, rows("example", "SELECT * FROM OrderLines"));
        // Lines repeats on the lines array inside each order and climbs with ../ to read the
        // parent order's id and customer name. It expects the same three rows as OrderLines in the
        // example folder.
        table("Lines", "<output name='order' other:xPath='../id'/><output name='customer' other:xPath='../customer/name'/><output name='sku'/>"
                + "<output name='qty' datatype='int'/>", "uri='[_connection.Url]orders.json' repeatelement='/json/orders/lines'");
        assertEquals(lines, rows(this.dir.toString(), "SELECT * FROM Lines"));
        // Index 3 skips the requests of the two example-folder queries above, so the list holds
        // only the single request of the Lines query.
        assertEquals(List.of("/orders.json"), received(3));
    }

    @Test
    void whereGoesIntoParametersHeadersAndPlaceholdersUnlessOrOrNot() throws Exception {
        // The id filter fills the {id} placeholder in the URI. The city filter sends = and <> as a
        // city query parameter, and also sends = as an X-City header.
        table("W", "<output name='id' other:filter='{id}'/><output name='name'/><output name='city' other:filter='city:=,&lt;&gt;;header-X-City:='/>",
                "uri='[_connection.Url]people.json?who={id}' repeatelement='$.people'");
        assertEquals(List.of("name=Cid"), rows(this.dir.toString(), "SELECT name FROM W WHERE id = 3 AND city = 'Rome'"));
        // For id = 3 AND city = 'Rome', the placeholder gives who=3, city=Rome is appended as a
        // parameter and the header carries Rome.
        assertEquals("/people.json?who=3&city=Rome", this.standIn.getReceived().get(0).uri);
        assertEquals("Rome", this.standIn.getReceived().get(0).header("X-City"));
        assertEquals(List.of("name=Cid"), rows(this.dir.toString(), "SELECT name FROM W WHERE id = 3 AND (city = 'Rome' OR city = 'Oslo')"));
        assertEquals(List.of("name=Ann"), rows(this.dir.toString(), "SELECT name FROM W WHERE id = 1 AND NOT city = 'Rome'"));
        assertEquals(List.of("name=Cid"), rows(this.dir.toString(), "SELECT name FROM W WHERE id = 3 AND city LIKE 'R%'"));
        assertEquals(List.of("name=Cid"), rows(this.dir.toString(), "SELECT name FROM W WHERE (city = 'Rome' OR city = 'Oslo') AND id = 3"));
        // The next four queries put city inside OR, NOT or LIKE, or ahead of an OR. Each request
        // carries only the who placeholder, with no city parameter.
        assertEquals(List.of("/people.json?who=3", "/people.json?who=1", "/people.json?who=3", "/people.json?who=3"), received(1));
        // Index 2 is the NOT query, whose request carries no X-City header.
        assertNull(this.standIn.getReceived().get(2).header("X-City"));
        // With no condition on id, the required {id} placeholder has no value, so the query fails
        // before any row is read.
        String error = assertThrows(SQLException.class, () -> rows(this.dir.toString(), "SELECT name FROM W")).getMessage();
        assertEquals("The parameter id is required to be set for this operation.", error);
    }

    @Test
    void aWhereValueSentToTheRequestFillsTheRowsThatLackItsColumn() throws Exception {
        // region fills a placeholder and sends =, band sends = only as an X-Band header, and tier
        // sends only <>.
        table("R", "<output name='name'/><output name='region' other:filter='{region}:='/><output name='band' other:filter='header-X-Band:='/>"
                + "<output name='tier' other:filter='tier:&lt;&gt;'/>", "uri='[_connection.Url]people.json?r={region}' repeatelement='$.people'");
        // region and band come back as north and gold because the values sent in the request fill
        // those columns on the returned rows. The name = 'Ann' condition then narrows the result
        // to one row.
        assertEquals(List.of("name=Ann|region=north|band=gold"),
                rows(this.dir.toString(), "SELECT name, region, band FROM R WHERE region = 'north' AND band = 'gold' AND name = 'Ann'"));
        assertEquals("gold", this.standIn.getReceived().get(0).header("X-Band"));
        // tier sends only <>, so tier = 'x' is not sent and fills no row.
        assertEquals(List.of(), rows(this.dir.toString(), "SELECT name FROM R WHERE region = 'north' AND tier = 'x'"));
    }

    @Test
    void aWhereColumnFindsTheTableColumnOfItsNameCaseAside() throws Exception {
        table("C", "<output name='id' other:filter='{id}'/><output name='name'/>",
                "uri='[_connection.Url]people.json?who={id}' repeatelement='$.people'");
        // The condition on ID reaches the id column, and so the placeholder, although the case
        // differs.
        assertEquals(List.of("name=Cid"), rows(this.dir.toString(), "SELECT name FROM C WHERE ID = 3"));
        assertEquals("/people.json?who=3", this.standIn.getReceived().get(0).uri);
    }

    @Test
    void pagingFollowsOffsetsPageNumbersTokensNextLinksAndLinkHeaders() throws Exception {
        // Each row holds paging attributes and the three URIs expected for them. The kinds are
        // offset and limit, page number and size, a token read from the body, a next link in the
        // body, and a Link header. Five people at two per page take three requests. In the token
        // row, the expected URIs keep the starting token parameter and add the next one after it
        // rather than replacing it.
        String[][] kinds = {
            {"uri='[_connection.Url]people.json' pageoffsetparam='offset' pagesize='2' pagesizeparam='limit'",
                "/people.json?offset=0&limit=2", "/people.json?offset=2&limit=2", "/people.json?offset=4&limit=2"},
            {"uri='[_connection.Url]people.json' pagenumberparam='page' pagesize='2' pagesizeparam='pagesize'",
                "/people.json?page=1&pagesize=2", "/people.json?page=2&pagesize=2", "/people.json?page=3&pagesize=2"},
            {"uri='[_connection.Url]people.json?pagesize=2&amp;token=MA' pagetokenpath='/json/nextPageToken' pagetokenparam='token'",
                "/people.json?pagesize=2&token=MA", "/people.json?pagesize=2&token=MA&token=Mg", "/people.json?pagesize=2&token=MA&token=NA"},
            {"uri='[_connection.Url]people.json?offset=0&amp;limit=2' pageurlpath='$.nextLink'",
                "/people.json?offset=0&limit=2", "/people.json?offset=2&limit=2", "/people.json?offset=4&limit=2"},
            {"uri='[_connection.Url]people.json?page=1&amp;pagesize=2' pageurlpath='header:Link'",
                "/people.json?page=1&pagesize=2", "/people.json?page=2&pagesize=2", "/people.json?page=3&pagesize=2"},
        };
        for (String[] kind : kinds) {
            // The index is taken before each query, so received(from) sees only that kind's
            // requests.
            int from = this.standIn.getReceived().size();
            table("P", PEOPLE, kind[0] + " repeatelement='$.people'");
            assertEquals(5, rows(this.dir.toString(), "SELECT * FROM P").size(), kind[0]);
            assertEquals(List.of(kind[1], kind[2], kind[3]), received(from), kind[0]);
        }
        int from = this.standIn.getReceived().size();
        // Limit='3' stops the offset paging after the second page: two requests of two rows each,
        // with only three rows returned.
        table("L", PEOPLE, kinds[0][0] + " repeatelement='$.people' Limit='3'");
        assertEquals(3, rows(this.dir.toString(), "SELECT * FROM L").size());
        assertEquals(List.of(kinds[0][1], kinds[0][2]), received(from));
        // A token parameter with no path to read the next token from is refused when the query
        // runs.
        table("Bad", PEOPLE, "uri='[_connection.Url]people.json' pagetokenparam='token'");
        assertEquals("pagetokenparam must be accompanied by pagetokenpath which specifies the xpath of the paging token output.",
                assertThrows(SQLException.class, () -> rows(this.dir.toString(), "SELECT * FROM Bad")).getMessage());
    }

    @Test
    void pagingOfAQueryInAJsonBodyWritesTheBody() throws Exception {
        // The JSON body carries the paging. The offset goes at $.paging.offset and the size at
        // /json/paging/limit, two notations that both reach members of the paging object.
        table("B", PEOPLE, "uri='[_connection.Url]people.json' repeatelement='$.people' ContentType='application/json'"
                + " data='{\"query\":{\"city\":\"any\"},\"paging\":{\"offset\":0}}' pageoffsetparam='$.paging.offset' pagesize='2'"
                + " pagesizeparam='/json/paging/limit'");
        assertEquals(5, rows(this.dir.toString(), "SELECT * FROM B").size());
        List<String> bodies = new ArrayList<String>();
        // A data attribute makes every request a POST. The loop reads the whole log, which holds
        // only this test's requests.
        for (RestStandIn.Received r : this.standIn.getReceived()) {
            assertEquals("POST", r.method);
            bodies.add(r.body);
        }
        // Each body puts paging before query and adds limit after offset. The offset goes 0, 2, 4
        // for five rows at two per page.
        assertEquals(List.of("{\"paging\":{\"offset\":0,\"limit\":2},\"query\":{\"city\":\"any\"}}",
                "{\"paging\":{\"offset\":2,\"limit\":2},\"query\":{\"city\":\"any\"}}",
                "{\"paging\":{\"offset\":4,\"limit\":2},\"query\":{\"city\":\"any\"}}"), bodies);
    }

    /** The bodies of the requests the stand-in received from the index on. */
    private List<String> bodies(int from) {
        List<String> bodies = new ArrayList<String>();
        for (RestStandIn.Received r : this.standIn.getReceived().subList(from, this.standIn.getReceived().size())) {
            bodies.add(r.body);
        }
        return bodies;
    }

    @Test
    void aBodyMemberWhoseNameBeginsWithJsonIsWrittenByItsName() throws Exception {
        // The offset path /jsonStart names a top-level member called jsonStart, not a member under
        // a json root as in /json/paging/limit above. Limit='2' with a page size of 2 keeps each
        // query to one request.
        String paging = " ContentType='application/json' pageoffsetparam='/jsonStart' pagesize='2' Limit='2'";
        table("J", PEOPLE, "uri='[_connection.Url]people.json' repeatelement='$.people' data='{\"query\":{}}'" + paging);
        assertEquals(2, rows(this.dir.toString(), "SELECT * FROM J").size());
        table("J", PEOPLE, "uri='[_connection.Url]people.json' repeatelement='$.people'" + paging);
        assertEquals(2, rows(this.dir.toString(), "SELECT * FROM J").size());
        // The first body keeps the given query member and appends jsonStart; with no data
        // attribute, the body holds only jsonStart.
        assertEquals(List.of("{\"query\":{},\"jsonStart\":0}", "{\"jsonStart\":0}"), bodies(0));
    }

    @Test
    void aBodyPathKeepsTheMembersWhoseNamesBeginItsLastStep() throws Exception {
        // The data holds start as well as startIndex, whose name begins with start, and the offset
        // path targets startIndex.
        String body = "uri='[_connection.Url]people.json' repeatelement='$.people' ContentType='application/json'"
                + " data='{\"start\":\"2024-01-01\",\"startIndex\":0}' pageoffsetparam='/startIndex' pagesize='2' Limit='2'";
        table("S", PEOPLE, body);
        assertEquals(2, rows(this.dir.toString(), "SELECT * FROM S").size());
        table("S", PEOPLE, body + " pagesizeparam='/count'");
        assertEquals(2, rows(this.dir.toString(), "SELECT * FROM S").size());
        // In both bodies, start keeps its value next to startIndex. Adding pagesizeparam writes
        // count and reorders the members, putting startIndex and count before start.
        assertEquals(List.of("{\"start\":\"2024-01-01\",\"startIndex\":0}", "{\"startIndex\":0,\"count\":2,\"start\":\"2024-01-01\"}"),
                bodies(0));
    }

    @Test
    void pagingInABodyWithNoContentTypeIsRefused() throws Exception {
        // Body paths with no ContentType attribute are refused with the message below.
        table("N", PEOPLE, "uri='[_connection.Url]people.json' repeatelement='$.people' pageoffsetparam='/window/offset' pagesize='2'"
                + " pagesizeparam='/window/limit'");
        assertEquals("ModifyBody only supported for json right now",
                assertThrows(SQLException.class, () -> rows(this.dir.toString(), "SELECT * FROM N")).getMessage());
    }

    @Test
    void failedSourcesOfAReadAreRowsOfErrorInfo() throws Exception {
        // There are two comma-separated sources, and the second is a path the server answers with
        // 404.
        table("E", PEOPLE, "uri='[_connection.Url]people.json,[_connection.Url]missing.json' repeatelement='$.people'");
        try (Connection conn = DriverManager.getConnection("jdbc:api:Location=" + this.dir + ";Url=" + this.standIn.getUrl())) {
            ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM E");
            int count = 0;
            while (rs.next()) {
                count++;
            }
            // The failed source drops none of the good source's five rows.
            assertEquals(5, count);
            // ErrorInfo, on the same connection, gives the failed URI, with the HTTP status and
            // the server's body as the description.
            rs = conn.createStatement().executeQuery("SELECT URI, Description FROM ErrorInfo");
            rs.next();
            assertEquals(this.standIn.getUrl() + "missing.json", rs.getString(1));
            assertEquals("HTTP protocol error. 404: {\"error\":{\"code\":\"NotFound\",\"message\":\"No such document: /missing.json\"}}", rs.getString(2));
            table("E", PEOPLE, "uri='[_connection.Url]people.json' repeatelement='$.people'");
            conn.createStatement().executeQuery("SELECT * FROM E").close();
            // After a read of E with only the good source, querying ErrorInfo fails.
            assertThrows(SQLException.class, () -> conn.createStatement().executeQuery("SELECT * FROM ErrorInfo"));
        }
    }

    @Test
    void jsonTableReadGivesTheRowsOfALocalFileAndPushesTheWhereOnce() throws Exception {
        // The file is copied into the temporary folder so that the relative uri people.json in
        // Folk resolves against the Location.
        Files.copy(new File("example/rest/people.json").toPath(), this.dir.resolve("people.json"));
        Files.writeString(this.dir.resolve("Folk.rsd"), "<script><info title='Folk' methods='GET' other:repeatelement='$.people'>" + PEOPLE
                + "</info><get><call op='jsonQuery' uri='people.json' repeatelement='$.people'><push/></call></get></script>");
        // Of the five people, id > 2 AND id < 5 leaves ids 3 and 4.
        assertEquals(List.of("id=3|name=Cid|city=Rome", "id=4|name=Dee|city=Graz"),
                rows(this.dir.toString(), "SELECT * FROM Folk WHERE id > 2 AND id < 5"));
        assertEquals(List.of("id=3|name=Cid|city=Rome"), rows("example", "SELECT * FROM PeopleJson WHERE city = 'Rome'"));
        // The first logged request of PeopleJson in the example folder carries city=Rome together
        // with the offset and limit of its first page.
        assertEquals("/people.json?city=Rome&offset=0&limit=2", received(0).get(0));
        try (Connection conn = DriverManager.getConnection("jdbc:api:Location=example;JSONFormat=Csv;Url=" + this.standIn.getUrl())) {
            // The error gives the JSONFormat value in upper case.
            assertEquals("Invalid JSONFormat Specified: CSV",
                    assertThrows(SQLException.class, () -> conn.createStatement().executeQuery("SELECT * FROM PeopleJson")).getMessage());
        }
    }

    @Test
    void jsonTableReadWithAnIteratorIdGivesAPageACall() throws Exception {
        Files.copy(new File("example/rest/people.json").toPath(), this.dir.resolve("people.json"));
        // With iteratorid and a page size of 2, each run of the same query on one connection
        // returns the next page of the file.
        Files.writeString(this.dir.resolve("Paged.rsd"), "<script><info title='Paged' methods='GET'><output name='name'/></info><get>"
                + "<call op='jsonQuery' uri='people.json' repeatelement='$.people' iteratorid='p' pagesize='2'><push/></call></get></script>");
        try (Connection conn = DriverManager.getConnection("jdbc:api:Location=" + this.dir)) {
            List<String> pages = new ArrayList<String>();
            for (int i = 0; i < 4; i++) {
                try (ResultSet rs = conn.createStatement().executeQuery("SELECT name FROM Paged")) {
                    StringBuilder page = new StringBuilder();
                    while (rs.next()) {
                        page.append(rs.getString(1)).append(' ');
                    }
                    pages.add(page.toString().trim());
                }
            }
            // Five people give pages of two, two and one, and the fourth run starts again at the
            // first page.
            assertEquals(List.of("Ann Bob", "Cid Dee", "Eve", "Ann Bob"), pages);
        }
    }
}
