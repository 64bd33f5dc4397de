/*
 * Tests the driver's XML operations xmlRead, xmlParse and xmlQuery through jdbc:api connections.
 * Each test either uses the example scripts or writes its own .rsb and .rsd scripts and XML files
 * into a temporary folder. It then runs SELECT or EXEC and compares the rows, rendered as
 * label=value pairs. A new RestStandIn is started before each test and stopped after it, so its
 * URL and its received requests belong to one test only. Scripts reach it through the connection's
 * Url property as [_connection.Url].
 */
package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

/** The XML reads through the driver, on the example scripts and scripts of their own, against the REST stand-in serving example/rest. */
class XmlTablesTest {
    /**
     * JUnit gives each test a new empty folder, so scripts written by one test are not seen by
     * another.
     */
    @TempDir
    Path dir;
    private RestStandIn standIn;

    @BeforeEach
    void start() throws Exception {
        // A new instance for each test keeps getReceived() limited to this test's requests, which
        // the uri assertions read at index 0.
        this.standIn = new RestStandIn(0, new File("example/rest")).start();
    }

    @AfterEach
    void stop() {
        this.standIn.stop();
    }

    /**
     * The file name serves both as the file and as the info title; tests run the script by that
     * name without its extension, as in EXEC Local.
     */
    private void script(String name, String body) throws Exception {
        Files.writeString(this.dir.resolve(name), "<script><info title='" + name + "'/>" + body + "</script>");
    }

    /** Each row as "label=value|...". */
    private List<String> rows(String location, String sql) throws SQLException {
        // The Url property points at the RestStandIn, so scripts in location can reach it through
        // [_connection.Url].
        try (Connection conn = DriverManager.getConnection("jdbc:api:Location=" + location + ";Url=" + this.standIn.getUrl())) {
            return rows(conn, sql);
        }
    }

    /**
     * Uses column labels rather than values alone, so prefixed names such as header: and cookie:
     * and dotted names show exactly as the driver reports them; a null value prints as null.
     */
    private static List<String> rows(Connection conn, String sql) throws SQLException {
        try (ResultSet rs = conn.createStatement().executeQuery(sql)) {
            List<String> rows = new ArrayList<String>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    sb.append(i > 1 ? "|" : "").append(md.getColumnLabel(i)).append('=').append(rs.getString(i));
                }
                rows.add(sb.toString());
            }
            return rows;
        }
    }

    private String error(String sql) {
        // Runs the query on the test's temporary folder and returns the message of the
        // SQLException it must throw; the test fails if nothing is thrown.
        return assertThrows(SQLException.class, () -> rows(this.dir.toString(), sql)).getMessage();
    }

    @Test
    void perUriReadGivesHeaderCookieAndUriColumns() throws Exception {
        List<String> rows = rows("example", "SELECT * FROM PeopleXml WHERE city = 'Rome'");
        // Besides the person's own columns, the per-URI read adds a header: column with the
        // response's Content-Type, a cookie: column and an xml:resource column holding the full
        // URL read.
        assertEquals(List.of("id=3|name=Cid|city=Rome|header:content-type=application/xml; charset=utf-8|cookie:session=1|xml:resource="
                + this.standIn.getUrl() + "people.xml"), rows);
        assertEquals("/people.xml", this.standIn.getReceived().get(0).uri);
    }

    @Test
    void perUriReadOfALocalFileReflectsValuesAndStopsAtTheLimit() throws Exception {
        Files.copy(new File("example/rest/people.xml").toPath(), this.dir.resolve("people.xml"));
        // The bare uri finds the copy placed beside the scripts. Limit='2' stops after Ann and
        // Bob, and the reflected element adds a src column with the fixed value local to every
        // row.
        script("Local.rsb", "<call op='xmlRead' uri='people.xml' repeatelement='/people/person' elementmappath='/people/person/name'"
                + " elementmapname='name' Limit='2' reflectedelementname='src' reflectedelementvalue='local'><push/></call>");
        assertEquals(List.of("name=Ann|src=local", "name=Bob|src=local"), rows(this.dir.toString(), "EXEC Local"));
        script("Missing.rsb", "<call op='xmlRead' uri='none.xml' repeatelement='/a'/>");
        // startsWith is used because the message goes on after the file name.
        assertTrue(error("EXEC Missing").startsWith("Could not find the file: none.xml"));
    }

    @Test
    void perUriReadOfAnXmlTablePairsNamesWithValues() throws Exception {
        // Each row lists its columns as name and value pairs, and the second row names name twice.
        // The expected id=2|name=Bob,Bo shows repeated names joined by a comma, in document order.
        Files.writeString(this.dir.resolve("t.xml"), "<table><row><col><n>id</n><v>1</v></col><col><n>name</n><v>Ann</v></col></row>"
                + "<row><col><n>id</n><v>2</v></col><col><n>name</n><v>Bob</v></col><col><n>name</n><v>Bo</v></col></row></table>");
        script("Tab.rsb", "<call op='xmlRead' uri='t.xml' XMLFormat='xmltable' rowspath='/table/row' columnnamepath='/table/row/col/n'"
                + " columnvaluepath='/table/row/col/v'><push/></call>");
        assertEquals(List.of("id=1|name=Ann", "id=2|name=Bob,Bo"), rows(this.dir.toString(), "EXEC Tab"));
    }

    @Test
    void failedResultCodeIsAnErrorWithItsMessage() throws Exception {
        // The same check is appended to an xmlRead and an xmlParse call: when /result/status is
        // not OK, the text at /result/error becomes the SQLException message.
        String check = " resultcodexpath='/result/status' resultsuccesscode='OK' errormsgxpath='/result/error'";
        script("Read.rsb", "<call op='xmlRead' uri='[_connection.Url]status.xml' repeatelement='/result/item'" + check + "/>");
        assertEquals("Quota exceeded for this key", error("EXEC Read"));
        script("Parse.rsb", "<call op='xmlParse' uri='[_connection.Url]status.xml' repeatelement='/result/item'" + check + "/>");
        assertEquals("Quota exceeded for this key", error("EXEC Parse"));
        script("Format.rsb", "<call op='xmlRead' uri='[_connection.Url]status.xml' XMLFormat='CSV'/>");
        // An unknown XMLFormat is refused, and the value is echoed as it was given.
        assertEquals("Invalid xmlFormat specified: CSV", error("EXEC Format"));
    }

    @Test
    void aFailedResultCodeOfALaterUriIsAnError() throws Exception {
        Files.writeString(this.dir.resolve("ok.xml"), "<result><status>OK</status><item><id>7</id></item></result>");
        // uri lists two sources separated by a comma. The first, ok.xml, passes the check, so the
        // asserted error comes from checking the second.
        Files.writeString(this.dir.resolve("Two.rsd"), "<script><info title='Two' methods='GET' other:repeatelement='/result/item'>"
                + "<output name='id'/></info><get><call op='xmlQuery' uri='ok.xml,[_connection.Url]status.xml' resultcodexpath='/result/status'"
                + " resultsuccesscode='OK' errormsgxpath='/result/error'><push/></call></get></script>");
        assertEquals("Quota exceeded for this key", error("SELECT * FROM Two"));
    }

    @Test
    void failedResultCodeWithNoErrorMessageIsTheSameError() throws Exception {
        script("NoMessage.rsb", "<call op='xmlParse' uri='[_connection.Url]status.xml' repeatelement='/result/item'"
                + " resultcodexpath='/result/status' resultsuccesscode='OK'/>");
        // Without errormsgxpath there is no message to compare, so the test checks the error code
        // instead.
        assertEquals(327685, assertThrows(SQLException.class, () -> rows(this.dir.toString(), "EXEC NoMessage")).getErrorCode());
    }

    @Test
    void responseOperationGivesNestedElementsAndAttributes() throws Exception {
        List<String> rows = rows("example", "EXEC Orders");
        assertEquals(2, rows.size());
        // Nested elements flatten to dotted names, and repeated ones join their values with
        // commas, as in x1,y2. An element with children also gives its inner XML as a column. An
        // attribute becomes element.attribute next to the element's text, as in total.currency and
        // total.
        assertEquals("id=A1|status=open|customer.name=Ann|customer.city=Oslo|lines.line.sku=x1,y2|lines.line.qty=2,1"
                + "|lines=<lines><line sku=\"x1\" qty=\"2\"></line><line sku=\"y2\" qty=\"1\"></line></lines>"
                + "|total.currency=EUR|total=12.50", rows.get(0));
        // @Limit = 1 passed to EXEC caps the two rows at one.
        assertEquals(1, rows("example", "EXEC Orders @Limit = 1").size());
    }

    @Test
    void aValueOutsideTheRowsIsSeenOnlyInsideItsElement() throws Exception {
        // a is a value of p, which closes before the item starts
        Files.writeString(this.dir.resolve("s.xml"), "<root><p><a>A</a><q><r><b>B</b></r><c>C</c></q></p><item><id>1</id></item></root>");
        // The plain, array and delimited mappings all point inside p, which has closed before the
        // item row begins, so none of them adds a column and only id is left.
        script("Scope.rsb", "<call op='xmlParse' uri='s.xml' repeatelement='/root/item' elementmappath='/root/p/a' elementmapname='a'"
                + " elementarraymappath='/root/p/q/r/b' elementarraymapname='b' delimitedpath='/root/p/q/c' delimitedname='c'><push/></call>");
        assertEquals(List.of("id=1"), rows(this.dir.toString(), "EXEC Scope"));
    }

    // The XML table read: operation xmlQuery (XmlQueryHandler with ConnectionConfigurer).
    @Test
    void xmlTableReadsRowsAtTheColumnsXPaths() throws Exception {
        // Unlike PeopleXml, the XML table read gives only the columns' values, with no header:,
        // cookie: or xml: columns.
        assertEquals(List.of("id=3|name=Cid|city=Rome"), rows("example", "SELECT * FROM People WHERE city = 'Rome'"));
        assertEquals("/people.xml", this.standIn.getReceived().get(0).uri);
    }

    @Test
    void xmlTableOfALocalFileGivesAPageACall() throws Exception {
        Files.copy(new File("example/rest/people.xml").toPath(), this.dir.resolve("people.xml"));
        // id comes from the person's id attribute through other:xPath='@id', while name, which has
        // no xPath, still gives the name element's text.
        Files.writeString(this.dir.resolve("Paged.rsd"), "<script><info title='Paged' methods='GET' other:repeatelement='/people/person'>"
                + "<output name='id' other:xPath='@id'/><output name='name'/></info>"
                + "<get><call op='xmlQuery' uri='people.xml' iteratorid='p' pagesize='2'><push/></call></get></script>");
        // One connection is kept throughout: with pagesize 2 and iteratorid p, each SELECT returns
        // the next page, so five people give pages of 2, 2 and 1.
        try (Connection conn = DriverManager.getConnection("jdbc:api:Location=" + this.dir)) {
            assertEquals(List.of("id=1|name=Ann", "id=2|name=Bob"), rows(conn, "SELECT * FROM Paged"));
            assertEquals(List.of("id=3|name=Cid", "id=4|name=Dee"), rows(conn, "SELECT * FROM Paged"));
            assertEquals(List.of("id=5|name=Eve"), rows(conn, "SELECT * FROM Paged"));
        }
    }

    @Test
    void xmlTableRefusesAnUnknownDataModel() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:api:Location=example;DataModel=Tree;Url=" + this.standIn.getUrl())) {
            // The message upper-cases the value, Tree becoming TREE. The value is refused only
            // when a query runs, since the connection itself opens without error.
            assertEquals("Invalid DataModel Specified: TREE",
                    assertThrows(SQLException.class, () -> conn.createStatement().executeQuery("SELECT * FROM People")).getMessage());
        }
    }
}
