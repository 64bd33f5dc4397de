/*
 * Checks how often the engine reads each script table, counting the requests sent to a RestStandIn
 * server, since each read of a generated script makes one request to its echo URL. Before each
 * test, two scripts are written to a temporary directory: Hits, three rows for self-referencing
 * subqueries, and Events, four timestamps on a table with a partition size of 1. The count of
 * received requests accumulates across queries in a test, so later checks include the earlier
 * requests.
 */
package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.RestStandIn;

/** How the engine reads the sources of a query, counted by the requests each script read sends to the REST stand-in. */
class QueryPlanTest {
    /**
     * JUnit creates a fresh directory per test and deletes it afterwards; the connection's
     * Location points here.
     */
    @TempDir
    Path dir;
    private RestStandIn standIn;

    @BeforeEach
    void start() throws Exception {
        // Serves example/rest on a free port; only the count of requests matters here.
        this.standIn = new RestStandIn(0, new File("example/rest")).start();
        // Rows (Id, Ref) are (1,2), (2,1), (3,9), so the Refs match Ids 1 and 2 but not 3.
        Files.writeString(this.dir.resolve("Hits.rsd"), "<script><info title='Hits' methods='GET'>"
                + "<output name='Id' datatype='int'/><output name='Ref' datatype='int'/></info><get>"
                + "<call op='urlRequest' url='echo' urltype='relative'/>"
                + "<set attr='Id' value='1'/><set attr='Ref' value='2'/><push/>"
                + "<set attr='Id' value='2'/><set attr='Ref' value='1'/><push/>"
                + "<set attr='Id' value='3'/><set attr='Ref' value='9'/><push/></get></script>");
        // Partition size 1: chunks of 10,000,000 ms; 02:46:40 is the edge of the first chunk.
        StringBuilder events = new StringBuilder("<script><info title='Events' methods='GET' other:partitionsize='1'>"
                + "<output name='Id' datatype='int'/><output name='At' datatype='datetime'/></info><get>"
                + "<call op='urlRequest' url='echo' urltype='relative'/>");
        // The second time falls exactly on the first chunk boundary, so inclusive and exclusive
        // bounds treat it differently.
        String[] at = {"2024-01-01 00:00:00", "2024-01-01 02:46:40", "2024-01-01 05:00:00", "2024-01-01 08:00:00"};
        for (int i = 0; i < at.length; i++) {
            events.append("<set attr='Id' value='" + (i + 1) + "'/><set attr='At' value='" + at[i] + "'/><push/>");
        }
        Files.writeString(this.dir.resolve("Events.rsd"), events + "</get></script>");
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
        // Both references to Hits come from one read, so only one request is sent.
        assertEquals("1;2", rows("", sql));
        assertEquals(1, this.standIn.getReceived().size());
        // disable_merge_join: the table, then the subquery for each of its rows.
        assertEquals("1;2", rows("disable_merge_join=yes", sql));
        // 5 = the 1 earlier request + 1 table read + 3 subquery reads, one for each of the three
        // rows.
        assertEquals(5, this.standIn.getReceived().size());
    }

    @Test
    void aDateRangeOnAPartitionedTableIsReadInChunks() throws Exception {
        assertEquals("1;2;3", rows("", "SELECT Id FROM Events WHERE At >= '2024-01-01 00:00:00' AND At < '2024-01-01 06:00:00' ORDER BY Id"));
        // With 10,000,000 ms chunks the six-hour range splits at 02:46:40 and 05:33:20, giving
        // three requests.
        assertEquals(3, this.standIn.getReceived().size());
        // The exclusive start drops the row at midnight and the inclusive end keeps the one at
        // 05:00.
        assertEquals("2;3", rows("", "SELECT Id FROM Events WHERE At > '2024-01-01 00:00:00' AND At <= '2024-01-01 05:00:00' ORDER BY Id"));
    }

    @Test
    void theChunksOfARangeDoNotDependOnTheZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone far from UTC would shift the chunk edges if they followed the default zone; the
        // results must not change.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            assertEquals("1;2;3;4", rows("", "SELECT Id FROM Events WHERE At >= '2024-01-01 00:00:00' AND At < '2024-01-02 00:00:00' ORDER BY Id"));
            // The three-hour range still includes the row at 02:46:40 on the boundary, so Ids 1
            // and 2.
            assertEquals("1;2", rows("", "SELECT Id FROM Events WHERE At >= '2024-01-01 00:00:00' AND At < '2024-01-01 03:00:00' ORDER BY Id"));
        } finally {
            // Restores the JVM-wide default so that later tests see the original zone.
            TimeZone.setDefault(zone);
        }
    }
}
