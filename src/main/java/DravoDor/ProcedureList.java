/*
 * A list of procedures that sorts itself in place and can hand out a separate copy.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Procedures, sorted as DatabaseMetaData.getProcedures orders them: by catalog, schema and name.
 */
public class ProcedureList extends ArrayList<ProcedureInfo> {
    public void sort() {
        // String.valueOf makes a null catalog, schema or name sort as the text "null" instead of
        // throwing.
        sort(Comparator.comparing((ProcedureInfo p) -> String.valueOf(p.getCatalog()))
                .thenComparing(p -> String.valueOf(p.getSchema()))
                .thenComparing(p -> String.valueOf(p.getName())));
    }

    public List<ProcedureInfo> toList() {
        // A new ArrayList, so adding to or removing from one list leaves the other as it was.
        return new ArrayList<ProcedureInfo>(this);
    }
}
