/*
 * Runs SQL through the JDBC driver over the script tables and compares each result with one
 * string, columns joined by "," and rows by ";". Each call opens its own connection, runs one
 * query and closes it, so tests share no state. Cases cover filtering, three-valued NULL logic,
 * ordering and paging, grouping and aggregates, a window function, joins, subqueries, and the
 * error messages for invalid queries.
 */
package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The engine's clauses through the driver, on the script tables in src/test/resources/engine.
 */
class QueryEngineTest {
    static String rows(String sql) throws SQLException {
        // The absolute path keeps the Location valid whatever the working directory resolves to.
        return rows("jdbc:api:Location=" + Paths.get("src/test/resources/engine").toAbsolutePath() + ";", sql);
    }

    static String rows(String url, String sql) throws SQLException {
        // Both the connection and the result set close even when an assertion fails.
        try (Connection conn = DriverManager.getConnection(url); ResultSet rs = conn.createStatement().executeQuery(sql)) {
            List<String> rows = new ArrayList<String>();
            while (rs.next()) {
                List<String> row = new ArrayList<String>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // A SQL NULL is returned as null, which String.join writes as the text "null".
                    row.add(rs.getString(i));
                }
                rows.add(String.join(",", row));
            }
            // An empty result gives an empty string.
            return String.join(";", rows);
        }
    }

    static String error(String sql) {
        // Fails unless the query throws an SQLException, and returns its message for comparing.
        return assertThrows(SQLException.class, () -> rows(sql)).getMessage();
    }

    @Test
    void whereOrderLimit() throws Exception {
        // LIMIT 2 OFFSET 1 skips the first row after sorting, and only one row remains, with the
        // NULL salary placed last.
        assertEquals("Cid;Bob;Ann", rows("SELECT Name FROM Emp WHERE Salary > 250 AND (DeptId IN (10, 30) OR Name LIKE 'c%') ORDER BY Name DESC"));
        // NOT on a NULL DeptId is unknown, so Eve is out; NULLS LAST, then OFFSET 1.
        assertEquals("4,null", rows("SELECT Id, Salary FROM Emp WHERE Salary IS NULL OR NOT DeptId = 10 ORDER BY Salary DESC NULLS LAST LIMIT 2 OFFSET 1"));
    }

    @Test
    void groupByWithAggregates() throws Exception {
        // Dept 20 has two rows but one Salary, so COUNT(*) is 2, COUNT(Salary) is 1 and AVG skips
        // the NULL to give 400.0; HAVING drops the one-row group with a NULL DeptId.
        assertEquals("10,2,2,800,400.0,Ann,500,800.0;20,2,1,400,400.0,Cid,400,0.0",
                rows("SELECT DeptId, COUNT(*), COUNT(Salary), SUM(Salary), AVG(Salary), MIN(Name), MAX(Salary), ADJUSTED_AVG(Salary)"
                        + " FROM Emp GROUP BY DeptId HAVING COUNT(*) > 1 ORDER BY DeptId"));
        // No row: one group, COUNT 0 and SUM NULL; an alias and a position in ORDER BY.
        assertEquals("0,null", rows("SELECT COUNT(*), SUM(Salary) FROM Emp WHERE Id > 99"));
        // "c" refers to the COUNT alias and 1 to the first column; the counts of 2 tie and fall
        // back to DeptId, and the NULL group with 1 comes last.
        assertEquals("10,2;20,2;null,1", rows("SELECT DeptId, COUNT(*) c FROM Emp GROUP BY DeptId ORDER BY c DESC, 1"));
    }

    @Test
    void lastValueOverWindow() throws Exception {
        // With ORDER BY the frame ends at the current row, so the second column is each row's own
        // name; without ORDER BY the frame is the whole partition, so it shows the partition's
        // last name.
        assertEquals("Ann,Ann,Bob;Bob,Bob,Bob;Cid,Cid,Dee;Dee,Dee,Dee;Eve,Eve,Eve",
                rows("SELECT Name, LAST_VALUE(Name) OVER (PARTITION BY DeptId ORDER BY Salary), LAST_VALUE(Name) OVER (PARTITION BY DeptId) FROM Emp ORDER BY Id"));
    }

    @Test
    void innerAndLeftJoinWithPaging() throws Exception {
        assertEquals("Ann,Sales;Bob,Sales;Cid,Labs;Dee,Labs", rows("SELECT e.Name, d.Name FROM Emp e INNER JOIN Dept d ON e.DeptId = d.Id ORDER BY e.Id"));
        // The LEFT JOIN keeps the department with no employees, its employee name NULL; OFFSET 3
        // skips the first three joined rows.
        assertEquals("Dee,Labs;null,Empty", rows("SELECT e.Name, d.Name FROM Dept d LEFT JOIN Emp e ON e.DeptId = d.Id ORDER BY d.Id, e.Name OFFSET 3"));
    }

    @Test
    void derivedTableAndSubqueries() throws Exception {
        assertEquals("Bob;Cid", rows("SELECT t.n FROM (SELECT Name AS n, Salary FROM Emp WHERE Salary > 250) t WHERE t.Salary < 450 ORDER BY t.n"));
        assertEquals("Ann;Cid;Dee", rows("SELECT Name FROM Emp WHERE Id IN (SELECT ManagerId FROM Emp)"));
        assertEquals("Ann,Sales", rows("SELECT Name, (SELECT d.Name FROM Dept d WHERE d.Id = 10) FROM Emp WHERE Id = 1"));
    }

    @Test
    void aScalarSubqueryComparedToAColumnIsNotAnInput() throws Exception {
        // 'lab%' matches the department named Labs, so LIKE ignores case; the scalar subquery is
        // computed once and compared, not passed to the script as an input.
        assertEquals("Cid;Dee", rows("SELECT Name FROM Emp WHERE DeptId = (SELECT Id FROM Dept WHERE Name LIKE 'lab%') ORDER BY Id"));
    }

    @Test
    void aWhereValueDoesNotFillARowThatLacksTheColumn() throws Exception {
        // Eve has no DeptId; DeptId = 10 goes to the script as an input, not into her row.
        assertEquals("Ann,10;Bob,10", rows("SELECT Name, DeptId FROM Emp WHERE DeptId = 10 ORDER BY Id"));
    }

    @Test
    void errors() {
        assertEquals("The aggregate SUM takes numbers, not 'Ann'.", error("SELECT SUM(Name) FROM Emp"));
        assertEquals("The ORDER BY position 9 is out of range.", error("SELECT Name FROM Emp ORDER BY 9"));
        assertEquals("Invalid column name 'x.Name'.", error("SELECT x.Name FROM Emp e"));
        assertEquals("The aggregate COUNT is not allowed here.", error("SELECT Name FROM Emp WHERE COUNT(*) > 1"));
        // The message is cut at " (" so only its fixed start is compared.
        assertEquals("Unknown window function ROW_NUMBER.", error("SELECT ROW_NUMBER() OVER () FROM Emp").replaceAll(" \\(.*", ""));
    }
}
