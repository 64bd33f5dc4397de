/*
 * Inserts three rows with one multi-row INSERT and then runs an INSERT ... SELECT under each batch
 * setting, checking the update counts and the row that DataChangeTest.note reports. A second test
 * checks the errors from a table that refuses inserts and from an unknown column. Each mode opens
 * its own connection from DataChangeTest.URL with the mode's properties appended.
 */
package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import org.junit.jupiter.api.Test;

class BatchInsertTest {
    @Test
    void eachBatchModeInsertsEveryRow() throws Exception {
        // default: a staged batch table; BatchSize=2 flushes midway and leaves one row; BULK stages
        // even one row; General a parameterised batch; Single row by row; SupportInsertSelect the
        // source inserts the select's rows itself
        for (String mode : new String[] {"", "BatchSize=2;", "BatchOperationMode=BULK;", "BatchOperationMode=General;",
            "BatchOperationMode=Single;", "SupportInsertSelect=true;"}) {
            // The mode text is also the assertion message, so a failure names its mode.
            try (Connection conn = DriverManager.getConnection(DataChangeTest.URL + mode)) {
                // The count covers all three tuples in every mode, including BatchSize=2, which
                // sends two rows and then the remaining one.
                assertEquals(3, conn.createStatement().executeUpdate(
                        "INSERT INTO Notes (Id, Kind, Text) VALUES (5, 'x', 'five'), (6, 'y', 'six'), (7, 'z', 'seven')"), mode);
                assertEquals("7/z/seven", DataChangeTest.note(conn), mode);
                // The SELECT from Fixed yields one row, so the count is 1 and the inserted row
                // takes Id 1 with the literal values.
                assertEquals(1, conn.createStatement().executeUpdate("INSERT INTO Notes SELECT Id, 'k', 't' FROM Fixed"), mode);
                assertEquals("1/k/t", DataChangeTest.note(conn), mode);
            }
        }
    }

    @Test
    void aFailedRowOfTheBatchTableStopsTheInsert() throws Exception {
        try (Connection conn = DriverManager.getConnection(DataChangeTest.URL)) {
            // Fixed refuses INSERT altogether. In the second statement, Notes has no column Nope,
            // and the error names that column.
            assertEquals("The query cannot be executed: [INSERT] is not supported.", assertThrows(SQLException.class,
                    () -> conn.createStatement().executeUpdate("INSERT INTO Fixed (Id) VALUES (1), (2)")).getMessage());
            assertEquals("Invalid column name 'Nope'.", assertThrows(SQLException.class,
                    () -> conn.createStatement().executeUpdate("INSERT INTO Notes (Id, Nope) VALUES (1, 'a'), (2, 'b')")).getMessage());
        }
    }
}
