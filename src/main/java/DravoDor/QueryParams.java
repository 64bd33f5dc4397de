package DravoDor;

import java.util.HashMap;
import java.util.Vector;

/**
 * A row in the "map + vector" form that ResultRow also reads: lowercase column names with their
 * indexes, and the row's values in that order.
 */
public class QueryParams {
    private final HashMap map;
    private final Vector vector;

    public QueryParams(boolean enabled, HashMap map, Vector vector, Object owner) {
        this.map = map == null ? new HashMap() : map;
        this.vector = vector == null ? new Vector() : vector;
    }

    public HashMap getMap() {
        return this.map;
    }

    public Vector getVector() {
        return this.vector;
    }
}
