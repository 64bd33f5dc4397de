/*
 * Checks how a connection over a Location directory serves metadata, transactions, table DDL and
 * other statements through system scripts named sys_*.rsd. Each test writes the scripts it needs
 * into a temporary directory with sys, set, log, tables and columns, then connects through
 * DriverConnection and its MetadataProvider or through DriverManager with a jdbc:api URL. Results
 * are compared directly or through the _log connection property that the scripts append to. A
 * missing script gives a fixed error message, which some tests check before writing it.
 */
package DravoDor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** The system scripts (sys_*.rsd) of a Location, reached through the connection's metadata provider and SQL. */
class SysScriptMetadataTest {
    /**
     * Each PUSH closes one output row of a script in these tests.
     */
    private static final String PUSH = "<push/>";

    @TempDir
    Path dir;

    /** A system script: internal, so not a table itself, with the methods given. */
    private void sys(String name, String methods, String body) throws Exception {
        // Writes name.rsd with an info element marked other:isinternal="true"; the methods
        // attribute is added only when methods is not null.
        Files.writeString(this.dir.resolve(name + ".rsd"), "<script><info title=\"" + name + "\" other:isinternal=\"true\""
                + (methods == null ? "" : " methods=\"" + methods + "\"") + "/>" + body + "</script>");
    }

    /**
     * Arguments alternate attribute and value, so their count must be even; values go into the
     * attribute as is and must not contain a double quote.
     */
    private static String set(String... pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            sb.append("<set attr=\"").append(pairs[i]).append("\" value=\"").append(pairs[i + 1]).append("\"/>");
        }
        return sb.toString();
    }

    /** Appends the text to the connection property _log. */
    private static String log(String text) {
        // The value starts with [_connection._log], so each run appends the text and a semicolon
        // to what the property already holds.
        return set("_connection._log", "[_connection._log]" + text + ";");
    }

    /**
     * Location is set first, so the property pairs that follow are added to it or replace it.
     */
    private DriverConnection connect(String... properties) {
        PropertyBag settings = ParameterFactory.create();
        settings.setValue("Location", this.dir.toString());
        for (int i = 0; i < properties.length; i += 2) {
            settings.setValue(properties[i], properties[i + 1]);
        }
        return new DriverConnection(settings);
    }

    /**
     * Parses the SQL, prepares it with ParseOptions and executes it with a null second argument
     * and 0.
     */
    private static EngineResult run(DriverConnection c, String sql) throws Exception {
        StatementEngine engine = c.getEngine(false);
        return engine.execute(engine.prepare(new ParseOptions(NodeWrapper.parse(sql), 1)), null, 0);
    }

    /**
     * Fails the test unless the call throws AuthException, and returns its message for comparison.
     */
    private static String message(Executable call) {
        return assertThrows(AuthException.class, call).getMessage();
    }

    private void tables() throws Exception {
        // Lists Orders and Elsewhere as tables and Totals as a view, Elsewhere in catalog Other;
        // post, merge and delete log their bracketed inputs so the DDL tests can see what values
        // reached the script.
        sys("sys_tables", "GET,POST,MERGE,DELETE", "<get>"
                + set("TableName", "Orders", "TableType", "TABLE", "Description", "All orders") + PUSH
                + set("TableName", "Totals", "TableType", "VIEW") + PUSH
                + set("TableName", "Elsewhere", "TableType", "TABLE", "BaseCatalogName", "Other") + PUSH + "</get>"
                + "<post>" + log("create [table] [columnname]/[datatype]/[rsbdatatype]/[iskey]/[columnsize]/[isnullable] [query]") + "</post>"
                + "<merge>" + log("[alteroption] [table] [columnname]/[datatype]") + "</merge>"
                + "<delete>" + log("drop [table]") + "</delete>");
    }

    private void columns() throws Exception {
        // The first row takes TableName from the [TableName] input; Secret is second in the script
        // and hidden, which the column test expects to end up last.
        sys("sys_tablecolumns", null, set("TableName", "[TableName]", "ColumnName", "Id", "DataTypeName", "int", "IsKey", "true") + PUSH
                + set("ColumnName", "Secret", "DataTypeName", "string", "IsHidden", "true") + PUSH
                + set("ColumnName", "Name", "DataTypeName", "string", "ColumnSize", "50", "Description", "Who") + PUSH);
    }

    @Test
    void catalogsAndSchemasComeFromTheirScripts() throws Exception {
        sys("sys_catalogs", null, set("BaseCatalogName", "Main", "Region", "EU") + PUSH);
        // The script echoes [CatalogName] into BaseCatalogName, so the schema row carries the
        // catalog that was requested, here Main.
        sys("sys_schemas", null, set("BaseCatalogName", "[CatalogName]", "BaseSchemaName", "Sales") + PUSH);
        MetadataProvider p = connect().getProvider();
        CatalogInfo[] catalogs = p.getCatalogs();
        assertEquals(1, catalogs.length);
        assertEquals("Main", catalogs[0].getName());
        // An attribute with no fixed meaning, such as Region, is expected to be kept as a catalog
        // property.
        assertEquals("EU", catalogs[0].getProperty("Region"));
        SchemaInfo[] schemas = p.getSchemas("Main");
        assertEquals("Main.Sales", schemas[0].getCatalog() + "." + schemas[0].getSchema());
    }

    @Test
    void eachMissingScriptIsAnInvalidObjectName() throws Exception {
        MetadataProvider p = connect().getProvider();
        // Each missing script gives "Invalid object name" with its file name, while getIndexes
        // reports that it is not supported.
        assertEquals("Invalid object name 'sys_catalogs.rsd'.", message(p::getCatalogs));
        assertEquals("Invalid object name 'sys_schemas.rsd'.", message(() -> p.getSchemas(null)));
        assertEquals("Get_indexes is not supported.", message(() -> p.getIndexes(null, null, "Orders")));
    }

    @Test
    void tablesAndColumnsComeFromTheirScripts() throws Exception {
        tables();
        columns();
        MetadataProvider p = connect().getProvider();
        // The TABLE filter keeps Orders and Elsewhere and drops the view Totals; Orders, which has
        // no BaseCatalogName, is reported in catalog and schema API.
        TableInfo[] tables = p.getTables(null, null, null, new String[] {"TABLE"});
        assertEquals(2, tables.length);
        assertEquals("API.API.Orders TABLE All orders", tables[0].getCatalog() + "." + tables[0].getSchema() + "."
                + tables[0].getName() + " " + tables[0].getType() + " " + tables[0].getDescription());
        assertEquals("Other", tables[1].getCatalog());
        // With no type filter, catalog API keeps Orders and Totals and drops Elsewhere, which is
        // in Other, giving 2.
        assertEquals(2, p.getTables("API", null, null, null).length, "a catalog filter drops rows of another catalog");

        Column[] cols = p.getColumns(null, null, "Orders", null);
        assertEquals(3, cols.length);
        assertEquals("Orders.Id", cols[0].getTable() + "." + cols[0].getName());
        // DataTypeName int is expected to map to Types.INTEGER.
        assertEquals(Types.INTEGER, cols[0].getDataType());
        assertTrue(cols[0].isKey());
        assertFalse(cols[0].isNullable(), "a key column is not nullable unless the script says so");
        assertEquals("Name", cols[1].getName());
        assertEquals(50, cols[1].getLength());
        assertEquals("Who", cols[1].getDescription());
        assertEquals("Secret", cols[2].getName(), "hidden columns come last");
        assertTrue(cols[2].isHidden());
    }

    @Test
    void indexesAreNamedAndNumberedByIndex() throws Exception {
        // Two key rows and a unique row with an empty IndexName; the expected names are built from
        // catalog, schema and table, with PRIMARYKEY for the key rows and the column name for the
        // other.
        sys("sys_indexes", null, set("TableName", "Orders", "ColumnName", "Id", "IsKey", "true") + PUSH
                + set("ColumnName", "Region", "IsKey", "true") + PUSH
                + set("ColumnName", "Name", "IndexName", "", "IsUnique", "true", "IndexSortOrder", "D") + PUSH);
        IndexInfoRow[] rows = connect().getProvider().getIndexes(null, null, "Orders");
        assertEquals(3, rows.length);
        assertEquals("API_API_Orders_PRIMARYKEY", rows[0].getIndexName());
        assertEquals("API_API_Orders_PRIMARYKEY", rows[1].getIndexName());
        // The second key column of the primary key gets ordinal 1, and the single-column index on
        // Name gets ordinal 0.
        assertEquals(1, rows[1].getOrdinal());
        assertTrue(rows[1].isPrimaryKey() && rows[1].isUnique());
        assertEquals("Orders.API_API_Orders_Name", rows[2].getTableName() + "." + rows[2].getIndexName());
        assertEquals(0, rows[2].getOrdinal());
        assertEquals(3, rows[2].getType());
        assertEquals("D", rows[2].getSortOrder());
    }

    @Test
    void proceduresFunctionsAndTheirParametersComeFromTheirScripts() throws Exception {
        sys("sys_sps", null, set("ProcedureName", "Ship", "Description", "Ships an order") + PUSH);
        sys("sys_spparams", null, set("ProcedureName", "Ship", "ParameterName", "OrderId", "Direction", "IN",
                "DataTypeName", "int", "IsRequired", "true") + PUSH
                + set("ProcedureName", "Ship", "ParameterName", "Carrier", "Direction", "IN") + PUSH);
        sys("sys_functions", null, set("FunctionName", "Discount") + PUSH);
        sys("sys_functionparameters", null, set("FunctionName", "Discount", "ParameterName", "Rate", "Direction", "IN",
                "DataTypeName", "double") + PUSH);
        MetadataProvider p = connect().getProvider();
        ProcedureInfo[] procs = p.getProcedures(null, null, null);
        assertEquals("Ship PROCEDURE Ships an order", procs[0].getName() + " " + procs[0].getType() + " " + procs[0].getDescription());
        // Parameters come in script order, so Carrier, the second row, has position 1 and, with no
        // ColumnSize, the default length 2000.
        ProcedureColumn[] params = p.getProcedureColumns(null, null, "Ship");
        assertEquals(2, params.length);
        assertTrue(params[0].isRequired());
        assertEquals(Types.INTEGER, params[0].getSqlType());
        assertEquals("Carrier", params[1].getName());
        assertEquals(2000, params[1].getLength(), "a parameter without ColumnSize is 2000 long");
        assertEquals(1, params[1].getPosition());
        assertEquals("Discount FUNCTION", p.getFunctions(null, null, null)[0].getName() + " " + p.getFunctions(null, null, null)[0].getType());
        assertEquals(Types.DOUBLE, p.getFunctionColumns(null, null, "Discount")[0].getSqlType());
    }

    @Test
    void transactionsRunSysTransactionWithTheirVerbs() throws Exception {
        // sys_transaction logs its Verb, AutoCommit and IsolationLevel inputs; Log.rsb returns the
        // _log property as a column, so the log can be read through SQL on the same connection.
        sys("sys_transaction", null, log("[Verb]:[AutoCommit][IsolationLevel]") + set("autocommit", "false") + PUSH);
        Files.writeString(this.dir.resolve("Log.rsb"), "<script><info title='Log'/>" + set("log", "[_connection._log]") + PUSH + "</script>");
        try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:api:Location=" + this.dir + ";")) {
            c.setAutoCommit(false);
            c.commit();
            c.rollback();
            c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            c.setTransactionIsolation(Connection.TRANSACTION_REPEATABLE_READ);
            assertFalse(c.getAutoCommit());
            java.sql.ResultSet rs = c.createStatement().executeQuery("EXEC Log");
            rs.next();
            // The expected log shows setAutoCommit(false) followed by BEGIN, each isolation level
            // passed by name, and getAutoCommit running the script too.
            assertEquals("SETAUTOCOMMIT:false;BEGIN:;COMMIT:;ROLLBACK:;SETISOLATIONLEVEL:READ COMMITTED;"
                    + "SETISOLATIONLEVEL:REPEATABLE READ;GETAUTOCOMMIT:;", rs.getString("log"));
            // TRANSACTION_NONE is rejected with "Feature is not supported.".
            assertEquals("Feature is not supported.", assertThrows(java.sql.SQLException.class,
                    () -> c.setTransactionIsolation(Connection.TRANSACTION_NONE)).getMessage());
        }
    }

    @Test
    void testConnectionConnectAndDisconnectRunTheirScripts() throws Exception {
        DriverConnection bare = connect();
        // Without sys_connect.rsd testConnection fails with exception.code 600, and isValid below
        // shows this does not make a JDBC connection invalid.
        AuthException e = assertThrows(AuthException.class, () -> bare.getProvider().testConnection());
        assertEquals("This provider does not support testing connections.", e.getMessage());
        assertEquals("600", e.getProperty("exception.code"));
        try (java.sql.Connection jc = java.sql.DriverManager.getConnection("jdbc:api:Location=" + this.dir + ";")) {
            assertTrue(jc.isValid(0), "a connection its provider cannot test stays valid");
        }

        sys("sys_connect", null, log("connect"));
        sys("sys_disconnect", null, log("disconnect"));
        DriverConnection c = connect("UseConnectionPooling", "true");
        c.getProvider().testConnection();
        c.getProvider().onConnect();
        c.getProvider().onDisconnect();
        // testConnection and onConnect each run sys_connect.rsd and onDisconnect runs
        // sys_disconnect.rsd, which gives two connect entries before the disconnect.
        assertEquals("connect;connect;disconnect;", c.getProperty("_log"));

        // TestConnectionOp runs the registered operation it names instead of sys_connect.rsd.
        assertTrue(message(() -> connect("TestConnectionOp", "rsbProfile").getProvider().testConnection()).startsWith("action should be set"));
    }

    @Test
    void createDropAndAlterTableGoToSysTables() throws Exception {
        tables();
        DriverConnection c = connect();
        // CREATE TABLE reaches the post of sys_tables with each column attribute joined by commas
        // across columns: Id has an empty size and is the key, Name has size 40, both are not
        // nullable, and query is the full SQL.
        assertEquals(0, run(c, "CREATE TABLE Items (Id int PRIMARY KEY, Name varchar(40) NOT NULL);").getUpdateCount());
        assertEquals("create Items Id,Name/int,varchar/int,varchar/true,false/,40/false,false "
                + "CREATE TABLE Items (Id int PRIMARY KEY, Name varchar(40) NOT NULL);", c.getProperty("_log"));
        // A table with a script of its own is altered and dropped through sys_tables.rsd too, not read.
        Files.writeString(this.dir.resolve("Orders.rsd"), "<script><info title=\"Orders\" methods=\"GET\"/><push/></script>");
        run(c, "ALTER TABLE Orders ADD COLUMN Note varchar(10)");
        run(c, "DROP TABLE Orders");
        // ALTER goes to merge with ADD COLUMN as alteroption, and DROP goes to delete.
        assertTrue(c.getProperty("_log").endsWith(";ADD COLUMN Orders Note/varchar;drop Orders;"));

        // DROP only logged, so Orders is still listed and a second CREATE reports it exists; the
        // IF NOT EXISTS and IF EXISTS forms return without error, with 0 columns and update count
        // -1.
        assertEquals("The table [Orders] already exists.", message(() -> run(c, "CREATE TABLE Orders (Id int)")));
        assertEquals(0, run(c, "CREATE TABLE IF NOT EXISTS Orders (Id int)").getColumnCount());
        assertEquals("The table [Nope] does not exist.", message(() -> run(c, "DROP TABLE Nope")));
        assertEquals(-1, run(c, "DROP TABLE IF EXISTS Nope").getUpdateCount());
        assertEquals("The table [Nope] does not exist.", message(() -> run(c, "ALTER TABLE Nope DROP COLUMN Id")));

        // A sys_tables that allows only GET makes CREATE TABLE unsupported.
        sys("sys_tables", "GET", "");
        assertEquals("The query cannot be executed: [CREATE TABLE] is not supported.", message(() -> run(connect(), "CREATE TABLE T (Id int)")));
    }

    @Test
    void otherStatementsGoToSysDataAndSysCallThroughTheDriver() throws Exception {
        String url = "jdbc:api:Location=" + this.dir + ";";
        try (Connection conn = DriverManager.getConnection(url)) {
            // Before sys_data.rsd and sys_call.rsd exist, SELECT reports an invalid table and EXEC
            // an invalid stored procedure.
            assertEquals("<Orders> is not a valid table.", assertThrows(SQLException.class,
                    () -> conn.createStatement().executeQuery("SELECT * FROM Orders")).getMessage());
            assertEquals("<Ship> is not a valid stored procedure.", assertThrows(SQLException.class,
                    () -> conn.createStatement().executeQuery("EXEC Ship @Carrier = 'Fast'")).getMessage());
        }
        // sys_data receives the queried table as [Table], and sys_call receives the procedure name
        // as [Table] and its parameters by name, such as [Carrier].
        sys("sys_data", "GET", "<get>" + set("Id", "1", "Source", "[Table]") + PUSH + "</get>");
        sys("sys_call", null, set("Result", "[Table] by [Carrier]") + PUSH);
        try (Connection conn = DriverManager.getConnection(url)) {
            ResultSet rs = conn.createStatement().executeQuery("SELECT Source FROM Orders");
            assertTrue(rs.next());
            assertEquals("Orders", rs.getString(1));
            rs = conn.createStatement().executeQuery("EXEC Ship @Carrier = 'Fast'");
            assertTrue(rs.next());
            assertEquals("Ship by Fast", rs.getString("Result"));
        }
    }

    @Test
    void generateSchemaFilesWritesATableScriptThroughCreateSchema() throws Exception {
        tables();
        columns();
        // With OnUse, reading the columns of Orders writes Orders.rsd from the rows of sys_tables
        // and sys_tablecolumns; int becomes integer with size and precision 10, and the file has
        // no methods attribute.
        DriverConnection c = connect("GenerateSchemaFiles", "OnUse");
        c.getProvider().getColumns(null, null, "Orders", null);
        String file = Files.readString(this.dir.resolve("Orders.rsd"));
        assertTrue(file.contains("<info title=\"Orders\" description=\"All orders\" other:tabletype=\"TABLE\">"), file);
        assertTrue(file.contains("<output name=\"Id\" datatype=\"integer\" columnsize=\"10\" precision=\"10\" scale=\"0\" "
                + "iskey=\"true\" isreadonly=\"false\" isnullable=\"false\"/>"), file);
        assertFalse(file.contains("methods="), "the statements of the table still go to sys_data.rsd");

        // The table's own script now gives its columns.
        Files.delete(this.dir.resolve("sys_tablecolumns.rsd"));
        assertArrayEquals(new String[] {"Id", "Name", "Secret"}, names(connect().getProvider().getColumns(null, null, "Orders", null)));

        Files.delete(this.dir.resolve("Orders.rsd"));
        columns();
        // With OnStart, onConnect writes table scripts for the listed tables, including the view
        // Totals.
        connect("GenerateSchemaFiles", "OnStart").getProvider().onConnect();
        assertTrue(Files.exists(this.dir.resolve("Orders.rsd")) && Files.exists(this.dir.resolve("Totals.rsd")));
    }

    /**
     * Collects the column names in order so the whole list can be compared with one assertion.
     */
    private static String[] names(Column[] columns) {
        String[] names = new String[columns.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = columns[i].getName();
        }
        return names;
    }
}
