/*
 * Checks the jdbc:api driver's system statements through DriverManager connections: CREATE SCHEMA,
 * INFORMATION_SCHEMA queries and SHOW TABLES must give the expected update counts, rows and error
 * messages. Each helper opens its own connection for one statement and closes it after that
 * statement.
 */
package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class SystemStatementsTest {
    /**
     * Location names the folder of scripts the driver reads, so the expected INFORMATION_SCHEMA
     * rows below, such as the Stamp procedure's parameters, are what this folder gives.
     */
    static final String URL = "jdbc:api:Location=src/test/resources/dml;";

    /**
     * Joins the column values of each row with '|', in column order. A SQL NULL shows as the text
     * null, because StringBuilder.append of a null String writes null. The list's toString then
     * gives the bracketed, comma-separated form the assertions compare against.
     */
    static List<String> rows(String sql) throws SQLException {
        try (Connection conn = DriverManager.getConnection(URL); ResultSet rs = conn.createStatement().executeQuery(sql)) {
            List<String> rows = new ArrayList<String>();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    sb.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                rows.add(sb.toString());
            }
            return rows;
        }
    }

    /**
     * Uses execute, so any kind of statement can be passed, and returns the message of the
     * SQLException it must throw; the test fails if nothing is thrown.
     */
    static String error(String sql) {
        return assertThrows(SQLException.class, () -> {
            try (Connection conn = DriverManager.getConnection(URL)) {
                conn.createStatement().execute(sql);
            }
        }).getMessage();
    }

    @Test
    void createSchema() throws Exception {
        try (Connection conn = DriverManager.getConnection(URL)) {
            // IF NOT EXISTS lets the statement succeed even when Sales already exists, and a
            // statement that returns nothing reports 0 through executeUpdate.
            assertEquals(0, conn.createStatement().executeUpdate("CREATE SCHEMA IF NOT EXISTS Sales"));
        }
        assertEquals("Expected schema name but statement ended prematurely.", error("CREATE SCHEMA"));
    }

    @Test
    void informationSchemaTables() throws Exception {
        assertEquals("[def|API|utf8|utf8_general_ci|null]", rows("SELECT * FROM INFORMATION_SCHEMA.SCHEMATA").toString());
        assertEquals("[utf8_general_ci|utf8|33|YES|YES|1]",
                rows("SELECT * FROM INFORMATION_SCHEMA.COLLATIONS WHERE CHARACTER_SET_NAME = 'utf8'").toString());
        // Two parameters of one procedure: the IN label at position 0, and the result at position
        // 1 with a null mode. The octet lengths are three times the character lengths, 40 to 120
        // and 2000 to 6000.
        assertEquals("[def|API|Stamp|0|IN|Label|VARCHAR|40|120|null|null|utf8|utf8|varchar(40)|PROCEDURE, "
                + "def|API|Stamp|1|null|Result|VARCHAR|2000|6000|null|null|utf8|utf8|varchar(2000)|PROCEDURE]",
                rows("SELECT * FROM INFORMATION_SCHEMA.PARAMETERS").toString());
    }

    @Test
    void aFolderWithoutCatalogScriptsHasTheDefaultSchema() throws Exception {
        // The example folder has no catalog scripts, yet the driver must still report the API
        // schema and list Accounts as its first table.
        try (Connection conn = DriverManager.getConnection("jdbc:api:Location=example;")) {
            ResultSet rs = conn.createStatement().executeQuery("SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA");
            assertTrue(rs.next());
            assertEquals("API", rs.getString(1));
            rs = conn.createStatement().executeQuery("SHOW TABLES");
            assertTrue(rs.next());
            assertEquals("Accounts", rs.getString(1));
        }
    }
}
