/*
 * Tests the storageFiles operation through a Files table whose script maps file:uri, file:multiple
 * and file:content to columns. The connection's URI property names the files, as a path, a glob, a
 * list or an HTTP address. Before each test, scripts() writes Files.rsd and creates an empty data
 * folder. Tests then add files, sometimes rewrite Files.rsd, and read every row with rows(). A
 * source that is missing or empty must raise an error.
 */
package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.RestStandIn;

/** Tables over files: the storageFiles operation through the driver, with the files of a URI as rows. */
class StorageFilesTest {
    /**
     * This folder is the Location holding Files.rsd; the data files live in a subfolder.
     */
    @TempDir
    Path dir;
    /**
     * Set in scripts(), so it is never null when a test runs.
     */
    Path data;

    @BeforeEach
    void scripts() throws Exception {
        // offset and length come from _input, which these tests never set, so content is read
        // whole unless the script is rewritten.
        Files.writeString(this.dir.resolve("Files.rsd"), "<script><info title='Files' methods='GET'>"
                + "<output name='Uri'/><output name='Multiple'/><output name='Content'/></info>"
                + "<get><call op='storageFiles' readcontent='true' offset='[_input.offset]' length='[_input.length]'>"
                + "<set attr='Uri' value='[file:uri]'/><set attr='Multiple' value='[file:multiple]'/>"
                + "<set attr='Content' value='[file:content]'/><push/></call></get></script>");
        this.data = Files.createDirectories(this.dir.resolve("data"));
    }

    /** Uri | Multiple | Content of each row of SELECT * FROM Files. */
    static List<String> rows(String url) throws SQLException {
        // Each call opens its own connection, so a Files.rsd rewritten by the test is read afresh.
        try (Connection conn = DriverManager.getConnection(url);
                ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM Files")) {
            List<String> rows = new ArrayList<String>();
            while (rs.next()) {
                rows.add(rs.getString("Uri") + " | " + rs.getString("Multiple") + " | " + rs.getString("Content"));
            }
            return rows;
        }
    }

    private String url(String uri) {
        // The URI value is appended as given, so a test can add more properties after it, as with
        // URISeparator.
        return "jdbc:api:Location=" + this.dir + ";URI=" + uri + ";";
    }

    @Test
    void globExpandsToTheMatchingFiles() throws Exception {
        Files.writeString(this.data.resolve("a.json"), "{\"a\":1}");
        Files.writeString(this.data.resolve("b.json"), "{\"b\":2}");
        Files.writeString(this.data.resolve("c.xml"), "<c/>");
        Files.createDirectories(this.data.resolve("sub"));
        Files.writeString(this.data.resolve("sub/d.json"), "{\"d\":4}");
        // *.json matches only the files directly in data, so c.xml and sub/d.json are not
        // returned. Rows from a glob are marked Multiple true.
        assertEquals(List.of(this.data + "/a.json | true | {\"a\":1}", this.data + "/b.json | true | {\"b\":2}"),
                rows(url(this.data + "/*.json")));
        assertEquals(List.of(this.data + "/sub/d.json | true | {\"d\":4}"), rows(url(this.data + "/*/*.json")));
        // A plain file path gives one row marked Multiple false.
        assertEquals(List.of(this.data + "/c.xml | false | <c/>"), rows(url(this.data + "/c.xml")));
    }

    @Test
    void aListEntryThatExpandsToNoFilesKeepsTheFilesBeforeIt() throws Exception {
        Files.writeString(this.data.resolve("a.json"), "{\"a\":1}");
        // readcontent is switched to false, so every Content comes back empty.
        Files.writeString(this.dir.resolve("Files.rsd"), Files.readString(this.dir.resolve("Files.rsd"))
                .replace("readcontent='true'", "readcontent='false'"));
        // With URISeparator=, the two entries are read in turn. *.xml matches nothing in data, and
        // it still yields a row carrying the pattern itself, while the a.json row before it is
        // kept.
        assertEquals(List.of(this.data + "/a.json | true | ", this.data + "/*.xml | true | "),
                rows(url(this.data + "/a.json," + this.data + "/*.xml") + "URISeparator=,;"));
    }

    @Test
    void fileOverHttpWholeAndRanged() throws Exception {
        RestStandIn standIn = new RestStandIn(0, new File("example/rest")).start();
        try {
            String uri = standIn.getUrl() + "people.xml";
            String text = Files.readString(Path.of("example/rest/people.xml"));
            // Over HTTP the whole body is returned, and the single address is marked Multiple
            // false.
            assertEquals(List.of(uri + " | false | " + text), rows(url(uri)));
            Files.writeString(this.dir.resolve("Files.rsd"), Files.readString(this.dir.resolve("Files.rsd"))
                    .replace("offset='[_input.offset]' length='[_input.length]'", "offset='5' length='9'"));
            // text.substring(5, 14) is the 9 characters from offset 5, matching the ranged read.
            assertEquals(List.of(uri + " | false | " + text.substring(5, 14)), rows(url(uri)));
            // Request index 1 is the ranged read, and it goes to the same path.
            assertEquals("/people.xml", standIn.getReceived().get(1).uri);
        } finally {
            // The server is stopped even when an assertion fails.
            standIn.stop();
        }
    }

    @Test
    void missingSourceIsAnError() {
        String msg = assertThrows(SQLException.class, () -> rows(url(this.data + "/none/*.json"))).getMessage();
        // A glob under a missing folder names that folder, not the pattern.
        assertEquals("The folder '" + this.data + "/none' does not exist.", msg);
    }

    @Test
    void emptyUriIsAnError() {
        // An empty URI is refused with this message.
        assertEquals("The specified data source is not valid, please make sure the file or folder exists.",
                assertThrows(SQLException.class, () -> rows(url(""))).getMessage());
    }
}
