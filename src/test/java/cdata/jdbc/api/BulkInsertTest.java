/*
 * Sends prepared rows through the bulk-copy path with addBatch and executeBatch. A failure under
 * BulkTransaction must report the source's own error and leave auto-commit true.
 */
package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class BulkInsertTest {
    @Test
    void aPreparedBatchGoesToTheBulkCopyTable() throws Exception {
        try (Connection conn = DriverManager.getConnection(DataChangeTest.URL + "UseBulkCopy=true;BatchSize=2;")) {
            PreparedStatement insert = conn.prepareStatement("INSERT INTO Notes (Id, Kind, Text) VALUES (?, ?, 'bulk')");
            for (int i = 1; i <= 3; i++) {
                insert.setInt(1, i);
                insert.setString(2, "k" + i);
                insert.addBatch();
            }
            // Three rows with BatchSize=2 are split into groups of 2 and 1, yet executeBatch still
            // returns a count of 1 for each added row.
            assertEquals("[1, 1, 1]", Arrays.toString(insert.executeBatch()));
            assertEquals("3/k3/bulk", DataChangeTest.note(conn));
        }
    }

    @Test
    void aFailedBulkInsertRollsBackAndKeepsItsError() throws Exception {
        try (Connection conn = DriverManager.getConnection(DataChangeTest.URL + "BulkTransaction=true;")) {
            PreparedStatement insert = conn.prepareStatement("INSERT INTO Fixed (Id) VALUES (?)");
            insert.setInt(1, 1);
            insert.addBatch();
            // The message is the table's own refusal and not a generic batch failure.
            assertEquals("The query cannot be executed: [INSERT] is not supported.",
                    assertThrows(SQLException.class, insert::executeBatch).getMessage());
            // Whatever BulkTransaction changed for the batch, auto-commit must be true again after
            // the failure.
            assertEquals(true, conn.getAutoCommit(), "auto-commit is restored");
        }
    }
}
