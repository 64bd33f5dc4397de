/*
 * Keeps the columns and rows of each temporary table in two maps under the same key. createTable
 * must run before insert, and read returns null for a table that was never created. Every method
 * is synchronized on the session, so the two maps always change together.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The temporary tables of a connection (ErrorInfo, for one), by name ignoring case: their columns
 * and rows.
 */
public class TableSession implements Session {
    private final Map<String, Column[]> columns = new HashMap<String, Column[]>();
    private final Map<String, List<Vector>> rows = new HashMap<String, List<Vector>>();

    /**
     * Only the lowercased table name is used, so catalog and schema play no part: "ErrorInfo" in
     * one schema and "errorinfo" in another share an entry.
     */
    private static String key(DataSource table) {
        return table.getTableName().toLowerCase();
    }

    public synchronized void drop(DataSource table) {
        this.columns.remove(key(table));
        this.rows.remove(key(table));
    }

    /**
     * Creating a table that already exists replaces its columns and starts it with no rows.
     */
    public synchronized void createTable(DataSource table, Column[] columns) {
        this.columns.put(key(table), columns);
        this.rows.put(key(table), new ArrayList<Vector>());
    }

    public synchronized void insert(DataSource table, Vector row) throws AuthException {
        // A null list means the table was never created or has been dropped.
        List<Vector> list = this.rows.get(key(table));
        if (list == null) {
            throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "The temporary table {0} does not exist.", table.getTableName());
        }
        list.add(row);
    }

    /** The temporary table's rows as a result, or null when the connection has no such table. */
    public synchronized EngineResult read(DataSource table, DriverConnection connection, ParseOptions options) throws Exception {
        Column[] columns = this.columns.get(key(table));
        if (columns == null) {
            return null;
        }
        Vector<Vector<Object>> data = new Vector<Vector<Object>>();
        // Each row is copied into a new Vector, so changing the result's rows leaves the stored
        // rows as they were.
        for (Vector row : this.rows.get(key(table))) {
            data.add(new Vector<Object>(row));
        }
        return new ResultFactory(connection, options).setData(columns, data).build();
    }
}
