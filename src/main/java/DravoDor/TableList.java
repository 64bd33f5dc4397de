/*
 * A list of tables that can sort itself and convert to a copied list or a typed array.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Tables, sorted as DatabaseMetaData.getTables orders them: by type, catalog, schema and name.
 */
public class TableList extends ArrayList<TableInfo> {
    public void sort() {
        // Each part is compared as text, so String.valueOf turns a null type, catalog, schema or
        // name into the word "null", which sorts as that text.
        sort(Comparator.comparing((TableInfo t) -> String.valueOf(t.getType()))
                .thenComparing(t -> String.valueOf(t.getCatalog()))
                .thenComparing(t -> String.valueOf(t.getSchema()))
                .thenComparing(t -> String.valueOf(t.getName())));
    }

    public List<TableInfo> toList() {
        return new ArrayList<TableInfo>(this);
    }

    @Override
    public TableInfo[] toArray() {
        // The empty array tells toArray to allocate one of the right size, so the result is a
        // TableInfo[].
        return toArray(new TableInfo[0]);
    }
}
