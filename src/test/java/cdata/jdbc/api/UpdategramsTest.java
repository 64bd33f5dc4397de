/*
 * Checks that updategram XML passed to executeUpdate becomes inserts, updates and deletes on the
 * Notes table of the DataChangeTest connection. The returned count must add each statement once,
 * even across several sync blocks. A table that refuses a change and a connection with
 * enablemultiplesyncs=false must both give the expected SQLException messages.
 */
package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import org.junit.jupiter.api.Test;

class UpdategramsTest {
    /**
     * Wraps the sync blocks in a ROOT element that binds the updg prefix to the updategram
     * namespace, so the blocks can use updg: elements without declaring it themselves.
     */
    static String grams(String blocks) {
        return "<ROOT xmlns:updg=\"urn:schemas-microsoft-com:xml-updategram\">" + blocks + "</ROOT>";
    }

    @Test
    void oneBlockInserts() throws Exception {
        try (Connection conn = DriverManager.getConnection(DataChangeTest.URL)) {
            assertEquals(1, conn.createStatement().executeUpdate(
                    grams("<updg:sync><updg:after><Notes Id=\"4\" Kind=\"k\" Text=\"four\"/></updg:after></updg:sync>")));
            assertEquals("4/k/four", DataChangeTest.note(conn));
        }
    }

    /**
     * Three sync blocks. The first updates Id 4, with before naming the row and after giving the
     * new Text. The second inserts Ids 8 and 9, and the third deletes Id 9 with a before and no
     * after. Counting 1 + 2 + 1 gives the 4 asserted below.
     */
    static final String SEVERAL = grams("<updg:sync><updg:before><Notes Id=\"4\"/></updg:before><updg:after><Notes Text=\"changed\"/>"
            + "</updg:after></updg:sync><updg:sync><updg:after><Notes Id=\"8\" Kind=\"a\" Text=\"eight\"/>"
            + "<Notes Id=\"9\" Kind=\"b\" Text=\"nine\"/></updg:after></updg:sync>"
            + "<updg:sync><updg:before><Notes Id=\"9\"/></updg:before></updg:sync>");

    @Test
    void severalBlocksCountEachStatementOnce() throws Exception {
        // an update, a block of two inserts run as a batch, then a delete: a later block does not
        // count (or run) the batch of an earlier one again
        try (Connection conn = DriverManager.getConnection(DataChangeTest.URL)) {
            assertEquals(4, conn.createStatement().executeUpdate(SEVERAL));
            assertEquals("9/b/deleted 9", DataChangeTest.note(conn));
        }
    }

    @Test
    void errorsOfTheBlocksAndMultipleSyncsSwitchedOff() throws Exception {
        try (Connection conn = DriverManager.getConnection(DataChangeTest.URL)) {
            // Fixed does not accept inserts, and the message names the failing block by its
            // position, Sync[1] for the first.
            assertEquals("Updategrams error: Sync[1]: The query cannot be executed: [INSERT] is not supported.",
                    assertThrows(SQLException.class, () -> conn.createStatement().executeUpdate(
                            grams("<updg:sync><updg:after><Fixed Id=\"1\"/></updg:after></updg:sync>"))).getMessage());
        }
        // With the property set to false, any gram holding more than one sync block is refused
        // with this message.
        try (Connection conn = DriverManager.getConnection(DataChangeTest.URL + "enablemultiplesyncs=false;")) {
            assertEquals("Multiple sync blocks were detected but EnableMultipleSyncs was set to false.",
                    assertThrows(SQLException.class, () -> conn.createStatement().executeUpdate(SEVERAL)).getMessage());
        }
    }
}
