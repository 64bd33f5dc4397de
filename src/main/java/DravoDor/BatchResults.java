package DravoDor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * The connection's staged batch tables: rows of text kept in memory under a table name until an
 * INSERT ... SELECT reads them, and the RESULTS table with the outcome of each row inserted from
 * one (Success, AffectedRows, ErrorMessage, ErrorStatusCode).
 */
public class BatchResults {
    /** The table of the outcomes of the rows inserted from a batch table. */
    public static final DataSource RESULTS = DataSource.builder(null, null, "#RESULTS").build();

    private static final String[] RESULT_COLUMNS = {"Success", "AffectedRows", "ErrorMessage", "ErrorStatusCode"};

    private static final Map<ConnectionImpl, Map<String, Table>> TABLES =
            Collections.synchronizedMap(new WeakHashMap<ConnectionImpl, Map<String, Table>>());

    private final Map<String, Table> tables;

    public BatchResults(ConnectionImpl connection) {
        this.tables = TABLES.computeIfAbsent(connection, c -> Collections.synchronizedMap(new HashMap<String, Table>()));
    }

    private static final class Table {
        final Column[] columns;
        final List<PropertyBag> rows = new ArrayList<PropertyBag>();

        Table(Column[] columns) {
            this.columns = columns;
        }
    }

    private static String key(DataSource table) {
        return table.getTableName().toUpperCase();
    }

    /** Creates the batch table of the table, empty, with the columns. */
    public void createTable(DataSource table, Column[] columns) {
        this.tables.put(key(TableNames.toBatchTable(table)), new Table(columns));
    }

    /** Adds a row to the batch table of the table. */
    public void addRow(DataSource table, PropertyBag row) {
        Table t = this.tables.get(key(TableNames.toBatchTable(table)));
        if (t == null) {
            throw ErrorFactory.create(ErrorCategory.BULK, "Invalid object name '{0}'.", TableNames.toBatchTable(table).getTableName());
        }
        t.rows.add(row);
    }

    /** Drops the batch table of the table. */
    public void dropTable(DataSource table) {
        this.tables.remove(key(TableNames.toBatchTable(table)));
    }

    /** Empties the batch table of the table, or RESULTS. */
    public void clearTable(DataSource table) {
        Table t = this.tables.get(table == RESULTS ? key(RESULTS) : key(TableNames.toBatchTable(table)));
        if (t != null) {
            t.rows.clear();
        }
    }

    /** Adds the outcome of a row inserted from a batch table to RESULTS. */
    public void addResult(boolean success, int affectedRows, String errorMessage, String errorStatusCode) {
        Table t = this.tables.computeIfAbsent(key(RESULTS), k -> new Table(columns(RESULT_COLUMNS)));
        PropertyBag row = ParameterFactory.create();
        row.setValue("Success", String.valueOf(success));
        row.setValue("AffectedRows", String.valueOf(affectedRows));
        row.setValue("ErrorMessage", errorMessage);
        row.setValue("ErrorStatusCode", errorStatusCode);
        t.rows.add(row);
    }

    /** The rows of the staged table of that name (a #TEMP name), or null when there is none. */
    public EngineResult open(String batchTable) {
        Table t = this.tables.get(batchTable.toUpperCase());
        if (t == null) {
            return null;
        }
        ValueConverter converter = new ValueConverter();
        Vector<Vector<Object>> data = new Vector<Vector<Object>>();
        for (PropertyBag row : t.rows) {
            Vector<Object> values = new Vector<Object>();
            for (Column c : t.columns) {
                String text = row.getString(c.getName());
                values.add(text == null ? null : converter.convert(text, c.getDataType(), c.getScale()));
            }
            data.add(values);
        }
        return new ResultFactory(null, null).setData(t.columns, data).build();
    }

    /** A reader of RESULTS. */
    public ResultReader read(DataSource table) {
        Table t = this.tables.get(key(table));
        return new ResultReader(RESULT_COLUMNS, t == null ? new ArrayList<PropertyBag>() : new ArrayList<PropertyBag>(t.rows));
    }

    private static Column[] columns(String[] names) {
        Column[] columns = new Column[names.length];
        for (int i = 0; i < names.length; i++) {
            columns[i] = new Column(names[i], java.sql.Types.VARCHAR);
        }
        return columns;
    }

    /** Drops RESULTS. */
    public void close() {
        this.tables.remove(key(RESULTS));
    }
}
