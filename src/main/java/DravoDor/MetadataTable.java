/*
 * Tables and procedures share one list, kept in the order they were added, and a property is read
 * from the row at a given position.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.List;

/**
 * The tables and procedures of a connection's metadata, read by position and property.
 */
public class MetadataTable {
    private final List<Object> rows = new ArrayList<Object>();

    public void addTable(TableInfo[] tables) {
        for (TableInfo t : tables) {
            this.rows.add(t);
        }
    }

    public void addTable(ProcedureInfo[] procedures) {
        for (ProcedureInfo p : procedures) {
            this.rows.add(p);
        }
    }

    public int size() {
        return this.rows.size();
    }

    public String getValueAt(int index, String property) {
        Object row = this.rows.get(index);
        // Any row that is not a TableInfo is cast to ProcedureInfo; an index outside 0 to size() -
        // 1 throws from the list.
        return row instanceof TableInfo ? ((TableInfo) row).getProperty(property) : ((ProcedureInfo) row).getProperty(property);
    }
}
