package DravoDor;

import java.util.List;

/**
 * A ListResult of a named system table.
 */
public class ResultSetTable extends ListResult {
    public ResultSetTable(String table, List rows, Column[] columns) {
        super(null, rows, columns);
    }
}
