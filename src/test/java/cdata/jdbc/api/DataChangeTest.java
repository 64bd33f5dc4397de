/*
 * Exercises INSERT, UPDATE and DELETE through the JDBC driver against the data at
 * src/test/resources/dml. Each change is checked by reading back the first row of Notes with note.
 * The assertions show that reading Notes right after a change returns the row that change
 * produced, so each update count is paired with that read-back. Other cases cover prepared
 * parameters, batches, multi-row and query-driven inserts, the Snapshot setting, a table that
 * refuses INSERT, and mismatched or missing values.
 */
package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import org.junit.jupiter.api.Test;

class DataChangeTest {
    /**
     * IdentityQueryTest imports this statically, so both classes use the same Location. The
     * trailing semicolon lets callers append more settings, such as Snapshot=true;.
     */
    static final String URL = "jdbc:api:Location=src/test/resources/dml;";

    /**
     * Formats the first row of SELECT * FROM Notes as Id/Kind/Text, for example 7/memo/hello. It
     * fails the test if Notes returns no row, and it never looks past that first row.
     */
    static String note(Connection conn) throws SQLException {
        try (ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM Notes")) {
            assertTrue(rs.next());
            return rs.getString("Id") + "/" + rs.getString("Kind") + "/" + rs.getString("Text");
        }
    }

    @Test
    void insertUpdateDeleteRunTheScriptSections() throws Exception {
        try (Connection conn = DriverManager.getConnection(URL)) {
            Statement st = conn.createStatement();
            assertEquals(1, st.executeUpdate("INSERT INTO Notes (Id, Kind, Text) VALUES (7, 'memo', 'hello')"));
            assertEquals("7/memo/hello", note(conn));
            assertEquals(1, st.executeUpdate("UPDATE Notes SET Text = 'changed' WHERE Id = 7"));
            assertEquals("7/memo/changed", note(conn));
            assertEquals(1, st.executeUpdate("DELETE FROM Notes WHERE Id = 7"));
            // After the DELETE the read-back still has a row: Kind stays memo and Text reads
            // deleted 7 for the deleted Id 7.
            assertEquals("7/memo/deleted 7", note(conn));
        }
    }

    @Test
    void aOneRowInsertWithoutColumnsPairsTheTableColumns() throws Exception {
        try (Connection conn = DriverManager.getConnection(URL)) {
            // With no column list, the three values pair in order with the table's columns Id,
            // Kind and Text.
            assertEquals(1, conn.createStatement().executeUpdate("INSERT INTO Notes VALUES (8, 'memo', 'hi')"));
            assertEquals("8/memo/hi", note(conn));
        }
    }

    @Test
    void aTableWithoutTheMethodRefuses() throws Exception {
        try (Connection conn = DriverManager.getConnection(URL)) {
            // Fixed does not support INSERT, so the statement throws with this message instead of
            // returning a count.
            assertEquals("The query cannot be executed: [INSERT] is not supported.",
                    assertThrows(SQLException.class, () -> conn.createStatement().executeUpdate("INSERT INTO Fixed (Id) VALUES (2)")).getMessage());
        }
    }

    @Test
    void preparedStatementsTakeTheirValues() throws Exception {
        try (Connection conn = DriverManager.getConnection(URL)) {
            // Only Id and Kind are parameters; Text is the literal p on every run.
            PreparedStatement insert = conn.prepareStatement("INSERT INTO Notes (Id, Kind, Text) VALUES (?, ?, 'p')");
            insert.setInt(1, 3);
            insert.setString(2, "todo");
            assertEquals(1, insert.executeUpdate());
            PreparedStatement select = conn.prepareStatement("SELECT Text FROM Notes WHERE Kind = ?");
            select.setString(1, "todo");
            try (ResultSet rs = select.executeQuery()) {
                assertTrue(rs.next());
                assertEquals("p", rs.getString(1));
            }
            // Rebinding the same prepared SELECT to a Kind that matches nothing gives an empty
            // result.
            select.setString(1, "other");
            try (ResultSet rs = select.executeQuery()) {
                assertEquals(false, rs.next());
            }
            // After clearParameters only the first parameter is set again. The error names the
            // unset second one as @p2, which shows parameters are numbered by position.
            insert.clearParameters();
            insert.setInt(1, 4);
            assertEquals("No value is given for the parameter @p2.", assertThrows(SQLException.class, insert::executeUpdate).getMessage());
        }
    }

    @Test
    void aBatchRunsOnceForEachSetOfValues() throws Exception {
        try (Connection conn = DriverManager.getConnection(URL)) {
            PreparedStatement insert = conn.prepareStatement("INSERT INTO Notes (Id, Kind, Text) VALUES (?, ?, ?)");
            for (int i = 1; i <= 3; i++) {
                insert.setInt(1, i);
                insert.setString(2, "k");
                insert.setString(3, "row " + i);
                insert.addBatch();
            }
            // executeBatch gives one count per added set: here three sets, each inserting one row.
            // The read-back shows the last set.
            assertEquals("[1, 1, 1]", java.util.Arrays.toString(insert.executeBatch()));
            assertEquals("3/k/row 3", note(conn));
        }
    }

    @Test
    void aSnapshotKeepsTheRowsOfTheFirstRun() throws Exception {
        // Snapshot=true is appended after the base URL's closing semicolon.
        try (Connection conn = DriverManager.getConnection(URL + "Snapshot=true;")) {
            Statement st = conn.createStatement();
            st.executeUpdate("INSERT INTO Notes (Id, Kind, Text) VALUES (1, 'a', 'first')");
            assertEquals("1/a/first", note(conn));
            st.executeUpdate("INSERT INTO Notes (Id, Kind, Text) VALUES (2, 'b', 'second')");
            // With the snapshot, the repeated SELECT * still returns the first insert's row. The
            // different query SELECT Text, run next, does see the second insert.
            assertEquals("1/a/first", note(conn));
            try (ResultSet rs = st.executeQuery("SELECT Text FROM Notes")) {
                assertTrue(rs.next());
                assertEquals("second", rs.getString(1));
            }
        }
    }

    @Test
    void insertFromAQueryAndAValuesList() throws Exception {
        try (Connection conn = DriverManager.getConnection(URL)) {
            Statement st = conn.createStatement();
            // Fixed yields one row whose Id plus 10 is 11, so one row is inserted, with the
            // literal Kind and Text.
            assertEquals(1, st.executeUpdate("INSERT INTO Notes (Id, Kind, Text) SELECT Id + 10, 'copy', 'from Fixed' FROM Fixed"));
            assertEquals("11/copy/from Fixed", note(conn));
            assertEquals(2, st.executeUpdate("INSERT INTO Notes (Id, Kind, Text) VALUES (5, 'x', 'five'), (6, 'y', 'six')"));
            assertEquals("6/y/six", note(conn));
            // Naming two columns but giving one value is refused with this message.
            assertEquals("Column count does not match value count.",
                    assertThrows(SQLException.class, () -> st.executeUpdate("INSERT INTO Notes (Id, Kind) VALUES (1)")).getMessage());
        }
    }
}
