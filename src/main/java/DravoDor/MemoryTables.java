/*
 * Keeps each connection's in-memory tables, keyed by upper-cased name, in a static weak map, so
 * every MemoryTables made for the same connection shares one set and the set can be dropped once
 * the connection is no longer referenced. create adds a table, change runs INSERT or DELETE on it,
 * and open returns a copy of its rows as an engine result.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * A connection's tables held in memory (such as the index metadata cache): created with their
 * columns, filled by INSERT, emptied by DELETE and read by SELECT through the engine.
 */
public class MemoryTables {
    /**
     * Connections are held weakly as keys; synchronizedMap also makes computeIfAbsent atomic, so
     * two instances for the same connection cannot create two maps.
     */
    private static final Map<ConnectionImpl, Map<String, MemoryTables.Table>> TABLES =
            Collections.synchronizedMap(new WeakHashMap<ConnectionImpl, Map<String, MemoryTables.Table>>());

    private final Map<String, Table> tables;

    public MemoryTables(ConnectionImpl connection) {
        this.tables = TABLES.computeIfAbsent(connection, c -> Collections.synchronizedMap(new HashMap<String, Table>()));
    }

    private static final class Table {
        final Column[] columns;
        final List<Object[]> rows = new ArrayList<Object[]>();

        Table(Column[] columns) {
            this.columns = columns;
        }
    }

    /** Creates the table, empty, unless it exists. */
    public void create(DataSource table, Column[] columns) {
        // Upper-casing makes table names case-insensitive; putIfAbsent keeps an existing table and
        // its rows, so a second create with other columns has no effect.
        this.tables.putIfAbsent(table.getTableName().toUpperCase(), new Table(columns));
    }

    public boolean contains(DataSource table) {
        return table != null && table.getTableName() != null && this.tables.containsKey(table.getTableName().toUpperCase());
    }

    /** Runs an INSERT of one row (its values evaluated with the parameters) or a DELETE of every row. */
    public EngineResult change(DataChangeStatement statement, EvalContext eval) throws Exception {
        // The table must already exist, as contains reports.
        Table t = this.tables.get(statement.getTable().getTableName().toUpperCase());
        int affected;
        if (statement.getVerb().equals("DELETE")) {
            // The row count before clearing is returned as the affected rows.
            affected = t.rows.size();
            t.rows.clear();
        } else if (statement.getVerb().equals("INSERT")) {
            ExpressionList names = statement.getColumns();
            List<ExpressionBase> values = statement.getValues();
            // Columns the INSERT does not name stay null. Each named column is found by name,
            // ignoring case, and its value is evaluated over the context, then converted to that
            // column's type and scale. For example, INSERT (b) VALUES (...) into columns A, B
            // fills only slot 1.
            Object[] row = new Object[t.columns.length];
            ValueConverter converter = new ValueConverter();
            for (int i = 0; i < names.size(); i++) {
                int c = indexOf(t.columns, ((ColumnExpr) names.get(i)).getName());
                row[c] = converter.convert(values.get(i).evaluate(new Row(eval), null), t.columns[c].getDataType(), t.columns[c].getScale());
            }
            t.rows.add(row);
            affected = 1;
        } else {
            throw ErrorFactory.create(ErrorCategory.STMT, "The statement is not supported.");
        }
        return new ResultFactory(null, null).setAffectedRows(affected).build();
    }

    private static int indexOf(Column[] columns, String name) {
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        // An unknown column name fails the INSERT before the row is added, so no partial row is
        // stored.
        throw ErrorFactory.create(ErrorCategory.CORE, "Invalid column name '{0}'.", name);
    }

    /** The rows of the table. */
    public EngineResult open(DataSource table) {
        Table t = this.tables.get(table.getTableName().toUpperCase());
        Vector<Vector<Object>> data = new Vector<Vector<Object>>();
        // Each row is copied into a new Vector, so a later DELETE or INSERT does not change the
        // returned result.
        for (Object[] row : t.rows) {
            data.add(new Vector<Object>(java.util.Arrays.asList(row)));
        }
        return new ResultFactory(null, null).setData(t.columns, data).build();
    }
}
