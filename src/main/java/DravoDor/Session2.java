package DravoDor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * The item a script works on: its attributes, and the named items attached to it.
 */
public class Session2 extends AbstractSession {
    private final HashMap<String, Session2> attached = new HashMap<String, Session2>();
    private String sessionName;

    /** A copy of the item; deep also copies the items attached to it. */
    public static Session2 copy(Session2 source, boolean deep) {
        Session2 copy = new Session2();
        copy.copyFrom(source, true);
        copy.sessionName = source.sessionName;
        for (Session2 child : source.attached.values()) {
            copy.attach(deep ? copy(child, true) : child);
        }
        return copy;
    }

    /** The name the item is attached under. */
    public String getSessionName() {
        return this.sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public void setValue(String key, String value) {
        Vector<String> v = create(key);
        v.clear();
        v.add(value);
    }

    /** Attaches the item under its name, for findSession. */
    public void attach(Session2 item) {
        this.attached.put(String.valueOf(item.getSessionName()).toLowerCase(), item);
    }

    public void putValue(String key, String value) throws AdoException {
        setValue(key, value);
    }

    public void remove(String key) throws AdoException {
        removeAll(key);
    }

    public void clear() {
        this.values.clear();
        this.names.clear();
    }

    /** The item attached under the name; one is made and attached unless noauto. */
    public Session2 findSession(String key, boolean noauto) throws AdoException {
        Session2 s = this.attached.get(key.toLowerCase());
        if (s == null && !noauto) {
            s = new Session2();
            s.setSessionName(key);
            attach(s);
        }
        return s;
    }

    /** Copies the other item's attributes in; push adds its values to those there. */
    public void merge(Session2 other, boolean push) throws AdoException {
        copyFrom(other, !push);
    }

    /** The first value; strict makes a missing attribute an error. */
    public String getRequiredValue(String key, boolean strict) throws AdoException {
        String value = getValue(key, strict);
        if (value == null && strict) {
            throw new AdoException("rsb:item", "The attribute '" + key + "' is required.");
        }
        return value;
    }

    public String getValueAt(String key, boolean strict, int pos) throws AdoException {
        Vector<String> v = valuesOf(key);
        return v == null || pos < 0 || pos >= v.size() ? null : v.get(pos);
    }

    public int getValueCount(String key, boolean strict) throws AdoException {
        Vector<String> v = valuesOf(key);
        return v == null ? 0 : v.size();
    }

    /** A copy of the attribute's values, or null when it has none. */
    public Vector getValues(String key, boolean strict) {
        Vector<String> v = valuesOf(key);
        return v == null ? null : new Vector<String>(v);
    }

    public String getValue(String key, boolean strict) {
        Vector<String> v = valuesOf(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    public ArrayList getKeys() {
        return namesMatching(null);
    }

    /** The names that match the pattern (all for null). */
    public Vector getKeys(String pattern, boolean strict) {
        return new Vector<String>(namesMatching(pattern));
    }

    public Vector keysMatching(String pattern) {
        return getKeys(pattern, false);
    }

    public String get(String key) {
        return getValue(key, false);
    }

    /** Each name with its first value. */
    public HashMap getAll() {
        HashMap<String, String> all = new HashMap<String, String>();
        for (String name : namesMatching(null)) {
            all.put(name, get(name));
        }
        return all;
    }

    /** The values of every attribute whose name matches the pattern. */
    public Vector findValues(String key, boolean strict) {
        Vector<String> result = new Vector<String>();
        for (String name : namesMatching(key)) {
            result.addAll(valuesOf(name));
        }
        return result;
    }

    public void addValue(String key, String val) throws AdoException {
        create(key).add(val);
    }

    public boolean hasValue(String key, String val) {
        Vector<String> v = valuesOf(key);
        return v != null && v.contains(val);
    }

    public void set(String key, String val) throws AdoException {
        setValue(key, val);
    }

    public void put(String key, String val) {
        setValue(key, val);
    }

    public void setValues(String key, Vector vector) {
        Vector<String> v = create(key);
        v.clear();
        for (Object o : vector) {
            v.add(o == null ? null : o.toString());
        }
    }
}
