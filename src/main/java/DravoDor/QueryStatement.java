package DravoDor;

import java.util.List;

/**
 * The root of the statement types: a statement may define its parameters' columns.
 */
public abstract class QueryStatement {
    /** The columns of its parameters, or null when it defines none. */
    public List<ColumnDef> getColumnDefs() {
        return null;
    }
}
