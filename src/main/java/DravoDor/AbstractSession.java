package DravoDor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * An item: named attributes in order, each with one or more text values. Names are matched
 * ignoring case; a pattern may end in * to match every name that starts with the rest.
 */
public class AbstractSession {
    protected final LinkedHashMap<String, String> names = new LinkedHashMap<String, String>();
    protected final LinkedHashMap<String, Vector<String>> values = new LinkedHashMap<String, Vector<String>>();

    protected AbstractSession() {
    }

    /** An item over a row in the "map + vector" form: each column's value under its name. */
    public AbstractSession(String name, QueryParams row) {
        for (Object e : row.getMap().entrySet()) {
            Object index = ((Map.Entry) e).getValue();
            if (index instanceof Integer && (Integer) index < row.getVector().size() && row.getVector().get((Integer) index) != null) {
                create((String) ((Map.Entry) e).getKey()).add(row.getVector().get((Integer) index).toString());
            }
        }
    }

    protected Vector<String> valuesOf(String key) {
        return key == null ? null : this.values.get(key.toLowerCase());
    }

    protected Vector<String> create(String key) {
        String k = key.toLowerCase();
        Vector<String> v = this.values.get(k);
        if (v == null) {
            v = new Vector<String>();
            this.values.put(k, v);
            this.names.put(k, key);
        }
        return v;
    }

    /** Whether the name matches the pattern, ignoring case. */
    protected static boolean matches(String name, String pattern) {
        return pattern == null || Wildcards.matches(name, pattern);
    }

    /** The names that match the pattern, in order. */
    protected ArrayList<String> namesMatching(String pattern) {
        ArrayList<String> result = new ArrayList<String>();
        for (String name : this.names.values()) {
            if (matches(name, pattern)) {
                result.add(name);
            }
        }
        return result;
    }

    /** Copies the attributes of the other item into this one; with replace, over those it has. */
    public void copyFrom(AbstractSession other, boolean replace) {
        for (Map.Entry<String, Vector<String>> e : other.values.entrySet()) {
            Vector<String> v = create(other.names.get(e.getKey()));
            if (replace) {
                v.clear();
            }
            v.addAll(e.getValue());
        }
    }

    /** Removes the attributes whose names match the pattern. */
    public void removeAll(String pattern) {
        for (String name : namesMatching(pattern)) {
            this.values.remove(name.toLowerCase());
            this.names.remove(name.toLowerCase());
        }
    }
}
