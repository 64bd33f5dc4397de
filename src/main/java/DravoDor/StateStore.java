/*
 * Keeps named values in a ConcurrentHashMap shared across threads; the map throws a
 * NullPointerException for a null name or value.
 */
package DravoDor;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The state of a connection, by name.
 */
public class StateStore {
    private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<String, Object>();

    public Object get(String name) {
        return this.values.get(name);
    }

    public void put(String name, Object value) {
        this.values.put(name, value);
    }

    public void remove(String name) {
        this.values.remove(name);
    }
}
