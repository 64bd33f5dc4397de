/*
 * Tests that XML scripts written into a temporary folder run through the JDBC driver, with .rsd
 * scripts queried as tables by SELECT and .rsb scripts run as procedures by EXEC. Each test first
 * writes its scripts with script(), then opens a connection whose Location is that folder through
 * url(). It checks either the rows flattened by rows() or the SQLException message returned by
 * error(). Several tests overwrite a script under the same name between queries, so a query always
 * sees whatever is on disk when it runs.
 */
package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptRuntimeTest {
    /**
     * JUnit gives each test a fresh folder, so scripts written by one test never show up in
     * another; the folder becomes the driver's Location.
     */
    @TempDir
    Path dir;

    private void script(String name, String body) throws Exception {
        // Files.writeString truncates an existing file, which lets a test rewrite the same script
        // name, as formattersOnScriptValues does with W.rsb.
        Files.writeString(this.dir.resolve(name), body);
    }

    private String url(String extra) {
        // extra is appended after Location's own semicolon, so each option in it must end with its
        // own semicolon, as in "Other=o;".
        return "jdbc:api:Location=" + this.dir + ";" + extra;
    }

    /** Each row as "label=value,..." for the statement. */
    private List<String> rows(String extra, String sql) throws SQLException {
        // Each call opens and closes its own connection, so a script rewritten between calls is
        // read afresh.
        try (Connection conn = DriverManager.getConnection(url(extra));
                ResultSet rs = conn.createStatement().executeQuery(sql)) {
            List<String> rows = new ArrayList<String>();
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // Null columns are left out, so a row lists only the columns that have values;
                    // a column holding an empty string is still listed, for example "color=".
                    if (rs.getString(i) != null) {
                        sb.append(sb.length() > 0 ? "," : "").append(rs.getMetaData().getColumnLabel(i)).append('=').append(rs.getString(i));
                    }
                }
                rows.add(sb.toString());
            }
            return rows;
        }
    }

    private List<String> rows(String sql) throws SQLException {
        return rows("", sql);
    }

    private String error(String sql) {
        // Returns just the message and fails the test if the statement does not throw.
        return assertThrows(SQLException.class, () -> rows(sql)).getMessage();
    }

    @Test
    void selectFromTableScript() throws Exception {
        // The set outside get and the post block both sit outside the GET path, so the SELECTs
        // below see neither "ignored by get" nor Id 99.
        script("Accounts.rsd", "<script><info title='Accounts' methods='GET'>"
                + "<output name='Id' datatype='int' iskey='true'/><output name='Name'/><output name='Opened' datatype='date'/></info>"
                + "<set attr='Name' value='ignored by get'/>"
                + "<get><set attr='Id' value='1'/><set attr='Name' value='Alpha'/><set attr='Opened' value='2024-03-05'/><push/>"
                + "<set attr='Id' value='2'/><set attr='Name' value='Beta'/><push/></get>"
                + "<post><set attr='Id' value='99'/><push/></post></script>");
        try (Connection conn = DriverManager.getConnection(url(""));
                ResultSet rs = conn.createStatement().executeQuery("SELECT * FROM Accounts")) {
            // datatype='int' and datatype='date' surface as INTEGER and DATE in the metadata,
            // while Name has no datatype.
            assertEquals(Types.INTEGER, rs.getMetaData().getColumnType(1));
            assertEquals(Types.DATE, rs.getMetaData().getColumnType(3));
            assertTrue(rs.next());
            // getObject returns typed values: an Integer, a String and a java.sql.Date.
            assertEquals(Arrays.asList(1, "Alpha", java.sql.Date.valueOf("2024-03-05")), Arrays.asList(rs.getObject(1), rs.getObject(2), rs.getObject(3)));
        }
        // Only the row with Id 2 passes Id > 1, so the WHERE is applied to the rows the script
        // pushes.
        assertEquals(Arrays.asList("Name=Beta"), rows("SELECT Name FROM Accounts WHERE Id > 1"));
        assertEquals("<Nope> is not a valid table.", error("SELECT * FROM Nope"));
        script("ByRegion.rsd", "<script><info title='R' methods='GET'><output name='Reg'/><input name='Region'/></info>"
                + "<get><set attr='Reg' value='in [Region]'/><push/></get></script>");
        // The WHERE value for the input Region is substituted into [Region], and Region is also
        // returned as a column after the outputs.
        assertEquals(Arrays.asList("Reg=in EU,Region=EU"), rows("SELECT * FROM ByRegion WHERE Region = 'EU'"));
    }

    @Test
    void execProcedureScript() throws Exception {
        script("Greet.rsb", "<script><info title='Greet'><input name='Name'/><input name='Times' datatype='int'/>"
                + "<output name='Greeting'/></info><set attr='Greeting' value='Hello, [Name] x[Times]'/><push/></script>");
        // Named parameters bind by name, so giving Times before Name still fills both.
        try (Connection conn = DriverManager.getConnection(url(""));
                ResultSet rs = conn.createStatement().executeQuery("EXEC Greet @Times = 2, @Name = 'Ann'")) {
            assertInstanceOf(APISPResultSet.class, rs);
            assertTrue(rs.next());
            assertEquals("Hello, Ann x2", rs.getString("Greeting"));
        }
        // Positional arguments follow the declared input order: 'Bob' fills Name and 3 fills
        // Times.
        assertEquals(Arrays.asList("Greeting=Hello, Bob x3"), rows("EXECUTE Greet 'Bob', 3"));
        // A third positional argument has no input to fill, so the statement fails.
        assertEquals("The parameter '2' does not exist.", error("EXEC Greet 'a', 1, 2"));
    }

    @Test
    void operationCalledByNameWithInputs() throws Exception {
        // The update call stores profile:color, and the later get call exposes it as an attribute
        // of its item; push's title and description come back as rss:title and rss:description.
        script("Prof.rsb", "<script><info title='P'/>"
                + "<call op='rsbProfile' action='update' profile:color='red'/>"
                + "<call op='rsbProfile' action='get'><set attr='Color' value='[profile:color]'/><push title='t' description='d [Color]'/></call>"
                + "</script>");
        assertEquals(Arrays.asList("profile:color=red,Color=red,rss:title=t,rss:description=d red"), rows("EXEC Prof"));
        script("Bad.rsb", "<script><info title='B'/><call op='NoSuch'/></script>");
        assertEquals("The operation [NoSuch] was not found.", error("EXEC Bad"));
        script("Act.rsb", "<script><info title='A'/><call op='rsbProfile' action='list'/></script>");
        // rsbProfile accepts only get, update or delete as its action.
        assertEquals("action should be set to one of these values: get, update, delete", error("EXEC Act"));
    }

    @Test
    void formattersOnScriptValues() throws Exception {
        // d carries seven fractional digits, which datename('ns', d) scales to 123456700
        // nanoseconds.
        script("Fmt.rsb", "<script><info title='F'/><set attr='d' value='2021-01-03T13:14:15.1234567'/>"
                + "<set attr='a' value=\"[datename('month', d)] [d | datename('weekday')] [datename('ns', d)]\"/>"
                + "<set attr='b' value=\"[datepart('weekday', d, 1)] [datepart('iso_week', d)] [datepart('month', d)]\"/>"
                + "<set attr='c' value=\"[day(d)] [timestamp('2024','1','2','3','4','5','005','3')] [timestamp('2024','1','2','3','4','5','12345','2')]\"/>"
                + "<set attr='u' value=\"[uuid()] [uuid('true')]\"/>"
                + "<set attr='q' value=\"[a | qrcode('50','60')]\"/><push/></script>");
        String row = rows("EXEC Fmt").get(0);
        // With datefirst 1, the weekday part of a Sunday is 7. In timestamp the eighth argument
        // sets how many fraction digits are kept, so '12345' with 2 gives .12, while '005' with 3
        // stays .005.
        assertTrue(row.contains("a=January Sunday 123456700,b=7 53 1,c=3 2024-01-02 03:04:05.005 2024-01-02 03:04:05.12,"), row);
        // uuid() gives 32 hex digits with no dashes, and uuid('true') gives the 36-character
        // dashed form.
        assertTrue(row.matches(".*u=[0-9a-f]{32} [0-9a-f-]{36},.*"), row);
        // qrcode URL-encodes the piped value, turning spaces into +, and puts width x height
        // (50x60) in the chs parameter of an img tag.
        assertTrue(row.endsWith("q=<img src='http://chart.apis.google.com/chart?chs=50x60&cht=qr&chl=January+Sunday+123456700&choe=UTF-8'>"), row);
        // Each pair is a bad formatter call and the exact message it must raise.
        String[][] wrong = {{"datename('year')", "Two parameters are required."}, {"datepart()", "You must set at least two parameters."},
            {"day()", "You must set one parameter."}, {"timestamp('1')", "Eight parameters are required."},
            {"datename('nope', '2024-01-01')", "Invalid date-part string."}, {"datepart('week', '2024-01-01', '9')", "The datefirst parameter must be an integer from 1 to 7."},
            {"timestamp('x','1','1','1','1','1','1','1')", "Year is not a valid value."}};
        for (String[] w : wrong) {
            // W.rsb is rewritten on each pass, and error() opens a new connection, so each pass
            // runs that pass's expression.
            script("W.rsb", "<script><info title='W'/><set attr='x' value=\"[" + w[0] + "]\"/><push/></script>");
            assertEquals(w[1], error("EXEC W"), w[0]);
        }
    }

    @Test
    void connectionAndProfileValues() throws Exception {
        // The script sets three connection values and then reads them back, along with Location.
        // It sets three profile values, sets color again to an empty string, and then reads the
        // profile back.
        script("Vals.rsb", "<script><info title='V'/>"
                + "<set attr='_connection._mine' value='x'/><set attr='_connection.Other' value='y'/><set attr='_connection._hashcode' value='z'/>"
                + "<set attr='loc' value='[_connection.Location]'/><set attr='mine' value='[_connection._mine]'/>"
                + "<set attr='other' value='[_connection.Other]'/><set attr='hash' value='[_connection._hashcode]'/>"
                + "<set attr='_profile.size' value='L'/><set attr='_profile.shape' value='round'/><set attr='_profile.color' value='red'/>"
                + "<set attr='_profile.color' value=''/>"
                + "<set attr='size' value='[_profile.size]'/><set attr='keys' value='[_profile.s*]'/><set attr='color' value='[_profile.color]'/>"
                + "<push/></script>");
        // The URL supplies Other=o, so the connection property and the script both name Other.
        String row = rows("Other=o;", "EXEC Vals").get(0);
        // Location reads back the connection's folder, and _mine keeps the script's x. Other
        // returns the URL's o, not the script's y.
        assertTrue(row.startsWith("loc=" + this.dir + ",mine=x,other=o,hash="), row);
        // The script's z does not stick to _hashcode.
        assertNotEquals("z", row.replaceAll(".*hash=([^,]*),.*", "$1"));
        // The wildcard [_profile.s*] yields the matching key names joined by commas, and color
        // reads back as an empty string after its second set.
        assertTrue(row.endsWith(",size=L,keys=shape,size,color="), row);
    }

    @Test
    void savedFeeds() throws Exception {
        // saved.xml sits in the Location folder, and the disk form of the saved-feed URL turns
        // each item into a row of its attributes.
        Files.writeString(this.dir.resolve("saved.xml"), "<feed><item a='1'/><item a='2'/><item a='3'/></feed>");
        script("T.rsd", "<script><info title='T' methods='GET'><output name='a'/></info><get><set attr='a' value='7'/><push/></get></script>");
        script("Disk.rsb", "<script><info title='D'/><call op='rsbcache://local/disk/saved.xml'><push/></call></script>");
        // The mem form reads rows of table T held in memory rather than from a file.
        script("Mem.rsb", "<script><info title='M'/><call op='rsbcache://local/mem/T'><push/></call></script>");
        script("Other.rsb", "<script><info title='O'/><call op='rsbcache://remote/x'/></script>");
        assertEquals(Arrays.asList("a=1", "a=2", "a=3"), rows("EXEC Disk"));
        try (Connection conn = DriverManager.getConnection(url(""))) {
            // On this connection nothing has been read from T yet, so EXEC Mem fails.
            assertThrows(SQLException.class, () -> conn.createStatement().executeQuery("EXEC Mem"));
            // Selecting from T on the same connection fills what the following EXEC Mem reads,
            // which gives a = 7.
            conn.createStatement().executeQuery("SELECT * FROM T").close();
            ResultSet rs = conn.createStatement().executeQuery("EXEC Mem");
            assertTrue(rs.next());
            assertEquals("7", rs.getString("a"));
        }
        // Any saved-feed URL that is neither local disk nor local mem is refused.
        assertEquals("The URL specified 'rsbcache://remote/x', is not a valid Acme saved feed URL.", error("EXEC Other"));
    }

    @Test
    void defaultAndBreak() throws Exception {
        script("Two.rsb", "<script><info title='2'/><set attr='n' value='1'/><push/><set attr='n' value='2'/><push/></script>");
        script("None.rsb", "<script><info title='0'/></script>");
        // The first call pushes Two's first item and then breaks, giving n=1. The second call has
        // items, so its rsb:default never runs. None pushes nothing, so only the default body of
        // the third call runs, giving x=empty.
        script("Loop.rsb", "<script><info title='L'/><call op='Two'><push/><break/></call>"
                + "<call op='Two'><rsb:default><set attr='x' value='no'/><push/></rsb:default></call>"
                + "<call op='None'><set attr='x' value='never'/><push/><default><set attr='x' value='empty'/><push/></default></call></script>");
        assertEquals(Arrays.asList("n=1", "x=empty"), rows("EXEC Loop"));
        script("Brk.rsb", "<script><info title='B'/><break/></script>");
        // break outside an enum or call is rejected with the file name and line number.
        assertEquals("rsb:break can only be used within a enum or call (Brk.rsb:1)", error("EXEC Brk"));
        script("Def.rsb", "<script><info title='D'/><push><default/></push></script>");
        // default is refused as a child of push.
        assertEquals("default cannot be a child of push. (Def.rsb:1)", error("EXEC Def"));
    }

    @Test
    void consoleOutputInListAndTableLayout() throws Exception {
        script("Con.rsb", "<script><info title='C'/><set attr='a' value='1'/><set attr='rss:title' value='T'/><push/>"
                + "<set attr='a' value='2'/><set attr='rss:title' value='averyveryverylongvalue'/><push/></script>");
        // System.out is restored in finally, so later tests never print into the buffer even if a
        // query throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
        try {
            // The rows themselves are ignored; only what the driver prints is checked.
            rows("ConsoleOutput=true;", "EXEC Con");
            rows("ConsoleOutput=true;TableLayout=true;ColumnWidth=12;", "EXEC Con");
        } finally {
            System.setOut(out);
        }
        // Removing \r lets the expected text use \n on every platform.
        String text = buffer.toString().replace("\r", "");
        // List layout prints a numbered header for each item and then one line per attribute, with
        // the name padded to a fixed width before the colon.
        assertTrue(text.contains("\n  ##### Item 1#####\n\na                    : 1\nrss:title            : T\n"), text);
        // With TableLayout and ColumnWidth=12, column a's header and its values 1 and 2 are
        // right-aligned in 12 characters.
        assertTrue(text.endsWith("           a\n           1\n           2\n"), text);
    }

    @Test
    void licenceGateRefusesLicensedScripts() throws Exception {
        // Paid and Free differ only in the other:license flag of info.
        script("Paid.rsd", "<script><info title='P' methods='GET' other:license='true'><output name='a'/></info><get><set attr='a' value='1'/><push/></get></script>");
        script("Free.rsd", "<script><info title='F' methods='GET' other:license='false'><output name='a'/></info><get><set attr='a' value='1'/><push/></get></script>");
        // A licensed resource is refused before its GET runs, while Free returns its row.
        assertEquals("The resource [Paid] is not licensed.", error("SELECT * FROM Paid"));
        assertEquals(Arrays.asList("a=1"), rows("SELECT * FROM Free"));
    }

    @Test
    void inputsLeftOutRunWithTheirDefaults() throws Exception {
        // Color falls back to blue when it is left out, while Size is required.
        script("Q.rsb", "<script><info title='Q'><input name='Color' default='blue'/><input name='Size' required='true'/>"
                + "<output name='A'/></info><set attr='A' value='x[Color]'/><push/></script>");
        script("Items.rsd", "<script><info title='Items' methods='GET'><output name='Name'/>"
                + "<input name='Kind' values='fruit,tool' default='fruit'/></info><get><set attr='Name' value='n-[Kind]'/><push/></get></script>");
        // Leaving out Color makes [Color] take its default, blue.
        assertEquals(Arrays.asList("A=xblue"), rows("EXEC Q @Size = 1"));
        assertEquals(Arrays.asList("A=xred"), rows("EXEC Q @Size = 1, @Color = 'red'"));
        // Leaving out a required input names both the input and the script in the error.
        assertEquals("The parameter [Size] is required to have a value in order to execute [Q].", error("EXEC Q"));
        // With no WHERE on Kind, the default fruit drives the script and is returned as the Kind
        // column.
        assertEquals(Arrays.asList("Name=n-fruit,Kind=fruit"), rows("SELECT * FROM Items"));
        // A WHERE on Kind replaces the default with tool, one of its listed values.
        assertEquals(Arrays.asList("Name=n-tool,Kind=tool"), rows("SELECT * FROM Items WHERE Kind = 'tool'"));
    }
}
