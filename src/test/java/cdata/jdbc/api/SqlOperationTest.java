/*
 * Tests the sqlExecute operation, which runs SQL from inside a script and pushes the rows it
 * returns. A Report procedure takes the SQL as an input and pushes each result row, over tables
 * copied into a temporary folder. The second test nests the operation, with Report querying a
 * table whose own GET calls sqlExecute.
 */
package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SqlOperationTest {
    @TempDir
    Path dir;

    @Test
    void aScriptRunsSqlThroughTheSqlExecuteOperation() throws Exception {
        for (String table : new String[] {"Notes.rsd", "Fixed.rsd"}) {
            // The UPDATE below changes these copies, not the shared resource files.
            Files.copy(Path.of("src/test/resources/dml", table), this.dir.resolve(table));
        }
        Files.writeString(this.dir.resolve("Report.rsb"), "<script><info title=\"Report\"><input name=\"Sql\"/></info>"
                + "<call op=\"sqlExecute\" sql=\"[Sql]\"><push/></call></script>");
        try (Connection conn = DriverManager.getConnection("jdbc:api:Location=" + this.dir + ";")) {
            try (ResultSet rs = conn.createStatement().executeQuery("EXEC Report @Sql = 'SELECT Id, Id + 1 AS Next FROM Fixed'")) {
                assertTrue(rs.next());
                // The first row of Fixed has Id 1, so Next is Id + 1, which is 2.
                assertEquals("1/2", rs.getString("id") + "/" + rs.getString("next"));
            }
            // labels equal but for case are one column, the later one's value
            try (ResultSet rs = conn.createStatement().executeQuery("EXEC Report @Sql = 'SELECT Id, Id + 1 AS ID FROM Fixed'")) {
                assertTrue(rs.next());
                assertEquals("2", rs.getString("id"));
            }
            // Doubled quotes inside the EXEC literal give 'x' in the inner SQL, and a DML
            // statement yields one row with its count under @affectedrows.
            try (ResultSet rs = conn.createStatement().executeQuery("EXEC Report @Sql = 'UPDATE Notes SET Text = ''x'' WHERE Id = 3'")) {
                assertTrue(rs.next());
                assertEquals("1", rs.getString("@affectedrows"));
            }
            // A table with no script has no columns, so sqlExecute fails with this message.
            assertEquals("The table 'Nowhere' has no columns to be created with.", assertThrows(SQLException.class,
                    () -> conn.createStatement().executeQuery("EXEC Report @Sql = 'SELECT * FROM Nowhere'")).getMessage());
        }
    }

    @Test
    void anInnerSqlExecuteKeepsItsCallersResult() throws Exception {
        Files.copy(Path.of("src/test/resources/dml", "Fixed.rsd"), this.dir.resolve("Fixed.rsd"));
        // Stock's GET itself runs sqlExecute over Fixed and pushes each row.
        Files.writeString(this.dir.resolve("Stock.rsd"), "<script><info title=\"Stock\" methods=\"GET\"><output name=\"Id\"/></info>"
                + "<get><call op=\"sqlExecute\" sql=\"SELECT Id FROM Fixed\"><push/></call></get></script>");
        Files.writeString(this.dir.resolve("Report.rsb"), "<script><info title=\"Report\"><input name=\"Sql\"/></info>"
                + "<call op=\"sqlExecute\" sql=\"[Sql]\"><push/></call></script>");
        try (Connection conn = DriverManager.getConnection("jdbc:api:Location=" + this.dir + ";");
                ResultSet rs = conn.createStatement().executeQuery("EXEC Report @Sql = 'SELECT Id FROM Stock'")) {
            assertTrue(rs.next());
            assertEquals("1", rs.getString("id"));
        }
    }
}
