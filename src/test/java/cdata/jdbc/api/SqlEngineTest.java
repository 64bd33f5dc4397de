/*
 * Tests the driver's expression engine through SELECT statements that need no table: literals,
 * aliases, arithmetic, scalar functions, EXPR and NOT with null logic. row() returns only the
 * first row as strings, or an empty list when there is none. error() returns the SQLException
 * message. Unless a URL is passed, connections use Location=example.
 */
package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class SqlEngineTest {
    /**
     * Only the first row is read, and no row gives an empty list, which the WHERE tests use to see
     * a row filtered out.
     */
    private static List<String> row(String url, String sql) throws SQLException {
        try (Connection conn = DriverManager.getConnection(url);
                ResultSet rs = conn.createStatement().executeQuery(sql)) {
            List<String> values = new ArrayList<String>();
            if (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    values.add(rs.getString(i));
                }
            }
            return values;
        }
    }

    private static List<String> row(String sql) throws SQLException {
        return row("jdbc:api:Location=example;", sql);
    }

    private static String error(String sql) {
        return assertThrows(SQLException.class, () -> row(sql)).getMessage();
    }

    @Test
    void selectsLiteralsAliasesAndOperators() throws Exception {
        try (Connection conn = DriverManager.getConnection("jdbc:api:Location=example;");
                ResultSet rs = conn.createStatement().executeQuery("SELECT 1 + 2 AS a, 'x' || 'y' AS b, 2 * 3 - 1, 7 / 2, 7.0 / 2, 1 < 2 c")) {
            assertEquals("a", rs.getMetaData().getColumnLabel(1));
            assertEquals(Types.INTEGER, rs.getMetaData().getColumnType(1));
            // An unaliased expression takes its source text as its label.
            assertEquals("2 * 3 - 1", rs.getMetaData().getColumnLabel(3));
            assertTrue(rs.next());
            // Label lookup ignores case, so "A" finds the column labelled a.
            assertEquals(3, rs.getInt("A"));
            assertEquals("xy", rs.getString("b"));
            // 7 / 2 uses integer division and gives 3, while 7.0 / 2 keeps the decimal and gives
            // 3.5; a comparison yields a boolean.
            assertEquals(Arrays.asList(5, 3, "3.5", true), Arrays.asList(rs.getInt(3), rs.getInt(4), rs.getString(5), rs.getBoolean("c")));
        }
        assertEquals("Divide by zero error encountered.", error("SELECT 1 / 0"));
        // Only the start of these messages is fixed, so the checks use startsWith.
        assertTrue(error("SELECT 1 +").startsWith("The expression ended prematurely"));
        assertTrue(error("SELECT 'x").startsWith("Unterminated"));
    }

    @Test
    void scalarFunctions() throws Exception {
        // CHAR(300) lies outside the range CHAR maps, so it yields NULL. CHAR_LENGTH(12345) counts
        // 5 digits of the number. SUBSTRING_INDEX counts from the right when the count is
        // negative, and returns the whole string when the count exceeds the number of delimiters.
        List<String> r = row("SELECT ATN2(1, 1), CHAR(65), CHAR(300), CHAR_LENGTH('abc'), CHAR_LENGTH(12345), COT(1), EXP(0.1),"
                + " SUBSTRING_INDEX('a.b.c', '.', 2), SUBSTRING_INDEX('a.b.c', '.', -1), SUBSTRING_INDEX('a.b', '.', 5)");
        // The expected values are built with Math, so they match the driver's double formatting
        // exactly.
        assertEquals(Arrays.asList(String.valueOf(Math.PI / 4), "A", null, "3", "5", String.valueOf(Math.cos(1) / Math.sin(1)),
                String.valueOf(Math.exp(0.1)), "a.b", "c", "a.b"), r);
        assertEquals(LocalDate.now().toString(), row("SELECT CURRENT_DATE()").get(0));
        assertTrue(row("SELECT CURRENT_TIME()").get(0).matches("\\d\\d:\\d\\d:\\d\\d"));
        // UseRSBTime=true adds fractional seconds to CURRENT_TIME.
        assertTrue(row("jdbc:api:UseRSBTime=true;", "SELECT CURRENT_TIME()").get(0).matches("\\d\\d:\\d\\d:\\d\\d\\.\\d+"));
    }

    @Test
    void functionNullsAndErrors() throws Exception {
        // A NULL argument makes each of these functions return NULL rather than fail.
        assertEquals(Arrays.asList(null, null, null, null, null), row("SELECT ATN2(NULL, 1), CHAR(NULL), COT(NULL), EXP(NULL), SUBSTRING_INDEX(NULL, '.', 1)"));
        // Arity errors state the minimum and maximum argument counts, even when they are equal.
        assertEquals("The function CHAR takes 1 to 1 arguments, but 0 were given.", error("SELECT CHAR()"));
        assertEquals("The function ATN2 takes 2 to 2 arguments, but 1 were given.", error("SELECT ATN2(1)"));
        assertEquals("The function SUBSTRING_INDEX takes 3 to 3 arguments, but 2 were given.", error("SELECT SUBSTRING_INDEX('a', 'b')"));
        // SUBSTRING_INDEX accepts only a one-character delimiter.
        assertEquals("SUBSTRING_INDEX function doesn't support the length of delimiter greater than 1.",
                error("SELECT SUBSTRING_INDEX('a--b', '--', 1)"));
        assertEquals("Unknown function NOSUCH.", error("SELECT NOSUCH(1)"));
    }

    @Test
    void exprAppliesOperatorsAndScripts() throws Exception {
        // An operator with two operands applies it, and a NULL operand gives null. Since 7 & 6 is
        // a bitwise AND, it gives 6. A single string is parsed as an expression, where 1 + 2 * 3
        // gives 7 by precedence, and an empty string gives an empty result. A non-string argument
        // such as 3 comes back as itself.
        assertEquals(Arrays.asList("3", "ab", null, "6", "7", "", "3"),
                row("SELECT EXPR('+', 1, 2), EXPR('||', 'a', 'b'), EXPR('*', NULL, 2), EXPR('&', 7, 6), EXPR('1 + 2 * 3'), EXPR(''), EXPR(3)"));
        try (Connection conn = DriverManager.getConnection("jdbc:api:");
                ResultSet rs = conn.createStatement().executeQuery("SELECT CAST(EXPR('1 + 2') AS VARCHAR), EXPR('1 + 2')")) {
            assertTrue(rs.next());
            // CAST to VARCHAR turns EXPR's integer into the string "3", while the bare EXPR stays
            // an Integer.
            assertEquals(Types.VARCHAR, rs.getMetaData().getColumnType(1));
            assertEquals("3", rs.getObject(1));
            assertEquals(3, rs.getObject(2));
        }
        String nl = System.lineSeparator();
        // The syntax error repeats the expression and puts a caret under the failing position, on
        // lines joined by the platform separator.
        assertEquals("Invalid expression syntax " + nl + "1 + )" + nl + "    ^.", error("SELECT EXPR('1 + )')"));
        // An operator EXPR does not know is reported as a syntax error naming only that operator.
        assertEquals("Invalid expression syntax ^.", error("SELECT EXPR('^', 1, 2)"));
    }

    @Test
    void notInSelectListAndWhere() throws Exception {
        // NOT binds looser than =, so NOT 1 = 2 means NOT (1 = 2), which is true.
        assertEquals(Arrays.asList("true", "false"), row("SELECT NOT 1 = 2, NOT 'a' = 'a' WHERE NOT (1 = 2)"));
        assertTrue(row("SELECT 1 WHERE NOT 1 = 1").isEmpty());
        // NOT NULL stays NULL, and a NULL WHERE condition drops the row.
        assertNull(row("SELECT NOT NULL").get(0));
        assertTrue(row("SELECT 1 WHERE NOT NULL = 1").isEmpty());
        // false AND NULL is false, so its NOT is true; false OR NULL is NULL, so its NOT stays
        // null. In the last column NOT covers only 2 > 1.
        assertEquals(Arrays.asList("true", null, "false"), row("SELECT NOT (1 = 2 AND NULL = 1), NOT (1 = 2 OR NULL = 1), 1 = 1 AND NOT 2 > 1"));
    }
}
