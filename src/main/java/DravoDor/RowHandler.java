package DravoDor;

import java.util.ArrayList;

/**
 * Takes the rows a reader gives, a page at a time or one by one.
 */
public interface RowHandler {
    default void onRows(ArrayList<PropertyBag> rows) throws AuthException {
        for (PropertyBag row : rows) {
            handleRow(row);
        }
    }

    default void handleRow(PropertyBag row) throws AuthException {
        ArrayList<PropertyBag> rows = new ArrayList<PropertyBag>();
        rows.add(row);
        onRows(rows);
    }
}
