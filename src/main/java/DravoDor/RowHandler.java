package DravoDor;

import java.util.ArrayList;

/**
 * Takes the rows a reader gives, a page at a time.
 */
public interface RowHandler {
    void onRows(ArrayList<PropertyBag> rows) throws AuthException;
}
