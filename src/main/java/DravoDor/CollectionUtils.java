package DravoDor;

import java.util.Hashtable;

/**
 * Static helpers on the program's Hashtables.
 */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static void put(Hashtable table, Object key, Object value) {
        table.put(key, value);
    }

    /** The value of key, or null for no key or no value. */
    public static Object get(Hashtable table, Object key) {
        return key == null ? null : table.get(key);
    }
}
