package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.RestStandIn;

/** How the engine reads the sources of a query, counted by the requests each script read sends to the REST stand-in. */
class QueryPlanTest {
    @TempDir
    Path dir;
    private RestStandIn standIn;

    @BeforeEach
    void start() throws Exception {
        this.standIn = new RestStandIn(0, new File("example/rest")).start();
        Files.writeString(this.dir.resolve("Hits.rsd"), "<script><info title='Hits' methods='GET'>"
                + "<output name='Id' datatype='int'/><output name='Ref' datatype='int'/></info><get>"
                + "<call op='urlRequest' url='echo' urltype='relative'/>"
                + "<set attr='Id' value='1'/><set attr='Ref' value='2'/><push/>"
                + "<set attr='Id' value='2'/><set attr='Ref' value='1'/><push/>"
                + "<set attr='Id' value='3'/><set attr='Ref' value='9'/><push/></get></script>");
    }

    @AfterEach
    void stop() {
        this.standIn.stop();
    }

    private String rows(String extra, String sql) throws SQLException {
        return QueryEngineTest.rows("jdbc:api:Location=" + this.dir + ";Url=" + this.standIn.getUrl() + ";" + extra, sql);
    }

    @Test
    void aTableNamedTwiceIsReadOnce() throws Exception {
        String sql = "SELECT Id FROM Hits WHERE Id IN (SELECT Ref FROM Hits) ORDER BY Id";
        assertEquals("1;2", rows("", sql));
        assertEquals(1, this.standIn.getReceived().size());
        // disable_merge_join: the table, then the subquery for each of its rows.
        assertEquals("1;2", rows("disable_merge_join=yes", sql));
        assertEquals(5, this.standIn.getReceived().size());
    }
}
