package DravoDor;

import java.util.ArrayList;

/**
 * The parameters of a statement.
 */
public class ColumnList extends ArrayList<ColumnInfo> {
    public ColumnList() {
    }

    public ColumnList(int capacity) {
        super(capacity);
    }

}
