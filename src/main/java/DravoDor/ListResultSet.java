package DravoDor;

import java.util.List;

/**
 * A ListResult made for a metadata connection.
 */
public class ListResultSet extends ListResult {
    public ListResultSet(MetadataConnection connection, List rows, ProjectedColumn[] columns) {
        super(null, rows, columns);
    }
}
