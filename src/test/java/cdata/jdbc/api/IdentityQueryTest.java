/*
 * Checks that @@IDENTITY and SCOPE_IDENTITY() report the Id of the last row inserted on the
 * connection, using the same Location as DataChangeTest.
 */
package cdata.jdbc.api;

import static cdata.jdbc.api.DataChangeTest.URL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import org.junit.jupiter.api.Test;

class IdentityQueryTest {
    @Test
    void identityIsTheKeyOfTheLastInsertedRow() throws Exception {
        try (Connection conn = DriverManager.getConnection(URL)) {
            try (ResultSet rs = conn.createStatement().executeQuery("SELECT @@IDENTITY")) {
                assertTrue(rs.next());
                // On a fresh connection nothing has been inserted, so the single row holds null.
                assertNull(rs.getObject(1), "nothing inserted yet");
            }
            conn.createStatement().executeUpdate("INSERT INTO Notes (Id, Kind, Text) VALUES (5, 'x', 'a'), (6, 'y', 'b')");
            try (ResultSet rs = conn.createStatement().executeQuery("SELECT @@IDENTITY, SCOPE_IDENTITY() AS Scope")) {
                assertTrue(rs.next());
                // After the two-row insert both report 6, the Id of the second and last row, and
                // only one row comes back.
                assertEquals("6|6", rs.getString(1) + "|" + rs.getString("Scope"));
                assertFalse(rs.next());
            }
        }
    }
}
