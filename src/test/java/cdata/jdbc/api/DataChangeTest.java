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
    static final String URL = "jdbc:api:Location=src/test/resources/dml;";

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
            assertEquals("7/memo/deleted 7", note(conn));
        }
    }

    @Test
    void aTableWithoutTheMethodRefuses() throws Exception {
        try (Connection conn = DriverManager.getConnection(URL)) {
            assertEquals("The query cannot be executed: [INSERT] is not supported.",
                    assertThrows(SQLException.class, () -> conn.createStatement().executeUpdate("INSERT INTO Fixed (Id) VALUES (2)")).getMessage());
        }
    }
}
