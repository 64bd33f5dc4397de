/*
 * Writes three table scripts and one procedure script into a temporary folder before each test,
 * and opens a connection on that folder. The tests check what DatabaseMetaData reports for tables,
 * columns and procedures. They also check how EXEC arguments are matched against a procedure's
 * inputs, and that ClearCache drops saved feeds. rows reads named columns of a result into
 * pipe-joined strings for compact comparisons.
 */
package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetadataTest {
    @TempDir
    Path dir;
    Connection conn;

    @BeforeEach
    void scripts() throws Exception {
        // Orders allows POST and MERGE besides GET and is listed as a TABLE. The trailing # on
        // Tags marks an array column whose reported name drops the #, and the input Region is
        // listed as a column too.
        Files.writeString(this.dir.resolve("Orders.rsd"), "<script><info title='Orders' description='All orders' methods='GET,POST,MERGE'>"
                + "<output name='Id' datatype='int' iskey='true' description='Order id'/>"
                + "<output name='Item' columnsize='50'/><output name='Price' datatype='decimal' precision='9' scale='2'/>"
                + "<output name='Tags#'/><input name='Region'/></info><get><set attr='Id' value='1'/><push/></get></script>");
        // Rates and Notes allow only GET and are listed as views; only Rates carries
        // other:version.
        Files.writeString(this.dir.resolve("Rates.rsd"), "<script><info title='Rates' methods='GET' other:version='20'>"
                + "<output name='Code' iskey='true'/><output name='Rate' datatype='decimal' precision='9' scale='4'/></info></script>");
        Files.writeString(this.dir.resolve("Notes.rsd"), "<script><info title='Notes' methods='GET'><output name='Code' iskey='true'/></info></script>");
        // The .rsb script is the procedure Ship. Status joins the two inputs, and Speed falls back
        // to its default when no value is given.
        Files.writeString(this.dir.resolve("Ship.rsb"), "<script><info title='Ship' description='Ships an order'>"
                + "<input name='OrderId' datatype='int' required='true'/><input name='Speed' values='slow,fast' default='slow'/>"
                + "<output name='Status'/></info><set attr='Status' value='[OrderId] [Speed]'/><push/></script>");
        this.conn = DriverManager.getConnection("jdbc:api:Location=" + this.dir + ";");
    }

    /**
     * Reads each row's columns by label and joins them with |; a null value shows as the text
     * null, as in the procedure columns below.
     */
    private static List<String> rows(ResultSet rs, String... labels) throws SQLException {
        List<String> rows = new ArrayList<String>();
        while (rs.next()) {
            StringBuilder sb = new StringBuilder();
            for (String l : labels) {
                sb.append(sb.length() > 0 ? "|" : "").append(rs.getString(l));
            }
            rows.add(sb.toString());
        }
        return rows;
    }

    @Test
    void tablesFromScripts() throws Exception {
        DatabaseMetaData md = this.conn.getMetaData();
        // The expected order lists the table first and then the views by name. Ship, a procedure,
        // is not among the tables, and a script without a description gives an empty REMARKS.
        assertEquals(Arrays.asList("Orders|TABLE|All orders", "Notes|VIEW|", "Rates|VIEW|"),
                rows(md.getTables(null, null, "%", null), "TABLE_NAME", "TABLE_TYPE", "REMARKS"));
        assertEquals(Arrays.asList("Notes", "Rates"), rows(md.getTables(null, null, null, new String[] {"VIEW"}), "TABLE_NAME"));
        // The _ in R_tes matches exactly one character, so only Rates is found.
        assertEquals(Arrays.asList("Rates"), rows(md.getTables(null, null, "R_tes", null), "TABLE_NAME"));
    }

    @Test
    void columnsFromScripts() throws Exception {
        DatabaseMetaData md = this.conn.getMetaData();
        String[] labels = {"COLUMN_NAME", "TYPE_NAME", "COLUMN_SIZE", "DECIMAL_DIGITS", "NULLABLE", "IS_KEY", "IS_READONLY", "IS_ARRAY", "REMARKS"};
        // Id, as a key int, is INTEGER of size 10 and not nullable, and text with no size gives
        // 2000. Price keeps its scale 2 but reports 38 instead of its precision 9, unlike Rates.
        // REMARKS falls back to the column name.
        assertEquals(Arrays.asList("Id|INTEGER|10|0|0|YES|NO|NO|Order id", "Item|VARCHAR|50|0|1|NO|NO|NO|Item",
                "Price|DECIMAL|38|2|1|NO|NO|NO|Price", "Tags|VARCHAR|2000|0|1|NO|NO|YES|Tags",
                "Region|VARCHAR|2000|0|1|NO|NO|NO|Region"),
                rows(md.getColumns(null, null, "Orders", null), labels));
        // version 20 scripts take the declared precision; a view's columns are read-only
        ResultSet rs = md.getColumns(null, null, "Rates", "Rate");
        assertEquals(Arrays.asList("Rate|9|4|YES"), rows(rs, "COLUMN_NAME", "COLUMN_SIZE", "DECIMAL_DIGITS", "IS_READONLY"));
        // legacy scripts give a text key without a size 255 characters
        assertEquals(Arrays.asList("Code|255"), rows(md.getColumns(null, null, "Notes", null), "COLUMN_NAME", "COLUMN_SIZE"));
    }

    @Test
    void columnsOfTheTablesAPatternMatches() throws Exception {
        DatabaseMetaData md = this.conn.getMetaData();
        assertEquals(Arrays.asList("Rates|Code", "Rates|Rate"), rows(md.getColumns(null, null, "R_tes", null), "TABLE_NAME", "COLUMN_NAME"));
        // Orders has five columns, Rates two and Notes one, which gives 8.
        assertEquals(8, rows(md.getColumns(null, null, "%", null), "TABLE_NAME").size());
    }

    @Test
    void proceduresAndTheirColumns() throws Exception {
        DatabaseMetaData md = this.conn.getMetaData();
        assertEquals(Arrays.asList("Ship|Ships an order"), rows(md.getProcedures(null, null, "%"), "PROCEDURE_NAME", "REMARKS"));
        assertEquals(Arrays.asList(), rows(md.getProcedures(null, null, "Nope"), "PROCEDURE_NAME"));
        // COLUMN_TYPE 1 is DatabaseMetaData.procedureColumnIn for the inputs, and 3 is
        // procedureColumnResult for the output. Speed also reports its default and its allowed
        // values.
        assertEquals(Arrays.asList("OrderId|1|INTEGER|null|null", "Speed|1|VARCHAR|slow|slow,fast", "Status|3|VARCHAR|null|null"),
                rows(md.getProcedureColumns(null, null, "Ship", null), "COLUMN_NAME", "COLUMN_TYPE", "TYPE_NAME", "COLUMN_DEF", "VALUES"));
    }

    private String error(String sql) {
        return assertThrows(SQLException.class, () -> this.conn.createStatement().executeQuery(sql)).getMessage();
    }

    @Test
    void execArgumentsCheckedAgainstTheSignature() throws Exception {
        ResultSet rs = this.conn.createStatement().executeQuery("EXEC Ship @OrderId = 7, @Speed = 'fast'");
        assertEquals(Arrays.asList("7 fast"), rows(rs, "Status"));
        // Positional arguments follow the order in which the inputs are declared, so 8 goes to
        // OrderId and slow to Speed.
        assertEquals(Arrays.asList("8 slow"), rows(this.conn.createStatement().executeQuery("EXEC Ship 8, 'slow'"), "Status"));
        assertEquals("The parameter 'Weight' does not exist.", error("EXEC Ship @OrderId = 1, @Weight = 2"));
        assertEquals("The parameter [OrderId] is required to have a value in order to execute [Ship].", error("EXEC Ship @Speed = 'fast'"));
        assertEquals("Cannot mix named and positional EXEC parameters", error("EXEC Ship @OrderId = 1, 'fast'"));
        assertEquals("<Orders> is not a valid stored procedure.", error("EXEC Orders"));
    }

    @Test
    void clearCacheEmptiesTheSavedFeeds() throws Exception {
        // Mem reads the saved feed of Orders. The SELECT on Orders runs before EXEC Mem, and after
        // ClearCache the same feed is reported as not saved.
        Files.writeString(this.dir.resolve("Mem.rsb"), "<script><info title='M'/><call op='rsbcache://local/mem/Orders'><push/></call></script>");
        this.conn.createStatement().executeQuery("SELECT * FROM Orders").close();
        assertEquals(Arrays.asList("1"), rows(this.conn.createStatement().executeQuery("EXEC Mem"), "Id"));
        assertEquals(Arrays.asList("true"), rows(this.conn.createStatement().executeQuery("EXEC ClearCache"), "Success"));
        assertEquals("The feed 'rsbcache://local/mem/Orders' is not one of the saved feeds.", error("EXEC Mem"));
    }
}
