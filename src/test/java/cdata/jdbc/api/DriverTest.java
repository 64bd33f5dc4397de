/*
 * Checks the driver's connection and statement handling: how URL settings merge with a Properties
 * object and what closing a connection does. It also checks the result set type a statement
 * reports, and how a failed query exposes its error records through IDriverSQLException.
 */
package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import coreapi.BaseConnection;
import coreapi.DriverException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import org.junit.jupiter.api.Test;

class DriverTest {
    @Test
    void connectMergesUrlOverPropertiesAndCloses() throws Exception {
        Properties info = new Properties();
        info.setProperty("Location", "elsewhere");
        info.setProperty("Verbosity", "3");
        info.setProperty("user", "none");
        info.setProperty("password", "none");
        // The URL's Location overrides the one in info, and Verbosity comes only from info. Other
        // keeps everything after its first equals sign, giving a=b.
        Connection conn = DriverManager.getConnection("jdbc:api:Location=example;Other=a=b;User=joe;Password=s3cret;", info);
        Properties props = ((BaseConnection) conn).getProperties();
        assertEquals("example", props.getProperty("Location"));
        assertEquals("3", props.getProperty("Verbosity"));
        assertEquals("a=b", props.getProperty("Other"));
        assertEquals("joe", props.getProperty("User"));
        assertEquals("s3cret", props.getProperty("Password"));
        // The lowercase user key from info is not kept under that spelling; the URL's User value
        // is what remains.
        assertEquals(null, props.getProperty("user"));
        assertFalse(conn.isClosed());
        conn.close();
        assertTrue(conn.isClosed());
        // Once the connection is closed, creating a statement throws. A URL without the jdbc:api
        // prefix finds no driver, so DriverManager throws as well.
        assertThrows(SQLException.class, conn::createStatement);
        assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:other:Location=example;"));
    }

    @Test
    void statementsAreForwardOnly() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:api:Location=example;")) {
            // A scroll-insensitive type is requested, but the statement reports forward-only.
            Statement st = conn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            assertInstanceOf(APIStatement.class, st);
            assertEquals(ResultSet.TYPE_FORWARD_ONLY, st.getResultSetType());
        }
    }

    @Test
    void failedStatementCarriesErrorRecords() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:api:Location=example;")) {
            // SELECT FROM is not valid SQL. The query fails with a DriverException, which is also
            // an IDriverSQLException.
            DriverException e = assertThrows(DriverException.class,
                    () -> conn.createStatement().executeQuery("SELECT FROM"));
            IDriverSQLException records = e;
            assertSame(e, records.unwrap());
            // The formatted records begin with the source in brackets. Splitting once on the
            // closing bracket and space gives the source, and the rest of the line, which ends
            // with the exception's message.
            String[] line = records.formatErrorRecords().split("\\] ", 2);
            String source = line[0].substring(1);
            // Source lookup ignores case. An unknown source gives false, and an unknown source's
            // code lookup gives -1.
            assertTrue(records.containsErrorSource(source.toUpperCase()));
            assertFalse(records.containsErrorSource("nosuchsource"));
            int code = records.getErrorCodeFromSource(source);
            assertTrue(records.containsErrorCode(code));
            assertEquals(-1, records.getErrorCodeFromSource("nosuchsource"));
            assertTrue(line[1].endsWith(e.getMessage()));
            java.util.List<DravoDor.AuthException> visited = new java.util.ArrayList<DravoDor.AuthException>();
            // The failure holds exactly one record, and its code is the bracketed source.
            records.visit((java.util.function.Consumer<DravoDor.AuthException>) visited::add);
            assertEquals(1, visited.size());
            assertEquals(source, visited.get(0).getCode());
            assertEquals(null, records.findErrorProperty("nosuchproperty"));
        }
    }
}
