package DravoDor;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows a collector read.
 */
public class RowResult {
    private final List<PropertyBag> rows = new ArrayList<PropertyBag>();

    public List<PropertyBag> getRows() {
        return this.rows;
    }
}
