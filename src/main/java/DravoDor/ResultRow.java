package DravoDor;

import java.util.HashMap;
import java.util.Vector;

/**
 * The PropertyBag: the attributes of an item (a Session2), named, ordered and case-insensitive,
 * each with one or more values. Enabled, it also reads a row in the "map + vector" form: setMap
 * gives lowercase column names and their indexes, setVector the values in that order.
 */
public class ResultRow implements PropertyBag {
    protected final Session2 node;
    private boolean enabled;
    private HashMap map;
    private Vector vector;

    public ResultRow() {
        this(new Session2());
    }

    public ResultRow(Session2 node) {
        this.node = node;
    }

    private int vectorIndex(String key) {
        if (!this.enabled || this.map == null || this.vector == null || key == null) {
            return -1;
        }
        Object index = this.map.get(key.toLowerCase());
        return index instanceof Integer && (Integer) index < this.vector.size() ? (Integer) index : -1;
    }

    /** The key's first value; "key#n" reads its n-th (from 1). */
    @Override
    public String getString(String key) {
        int hash = key == null ? -1 : key.lastIndexOf('#');
        if (hash > 0 && hash < key.length() - 1 && key.substring(hash + 1).matches("[0-9]+")) {
            return getStringAt(key.substring(0, hash), Math.max(Integer.parseInt(key.substring(hash + 1)) - 1, 0));
        }
        int i = vectorIndex(key);
        if (i >= 0) {
            Object v = this.vector.get(i);
            return v == null ? null : v.toString();
        }
        return this.node.getValue(key, false);
    }

    @Override
    public String getStringAt(String key, int index) {
        if (index == 0 && vectorIndex(key) >= 0) {
            return getString(key);
        }
        return this.node.getValueAt(key, false, index);
    }

    /** The number of values under the key. */
    @Override
    public int getInt(String key) {
        return getCount(key);
    }

    @Override
    public int getCount(String key) {
        return vectorIndex(key) >= 0 ? 1 : this.node.getValueCount(key, false);
    }

    @Override
    public String[] getKeys() {
        return getKeys(null);
    }

    @Override
    public String[] getKeys(String pattern) {
        return (String[]) this.node.getKeys(pattern, false).toArray(new String[0]);
    }

    @Override
    public String[] getValues(String key) {
        Vector v = this.node.getValues(key, false);
        return v == null ? new String[0] : (String[]) v.toArray(new String[0]);
    }

    /** Sets the key's only value; "key#" adds a value to the key's, "key#n" sets its n-th (from 1). */
    @Override
    public void setValue(String key, String value) {
        int hash = key == null ? -1 : key.lastIndexOf('#');
        if (hash > 0 && key.substring(hash + 1).matches("[0-9]*")) {
            if (hash == key.length() - 1) {
                this.node.addValue(key.substring(0, hash), value);
            } else {
                setValueAt(key.substring(0, hash), value, Math.max(Integer.parseInt(key.substring(hash + 1)) - 1, 0));
            }
            return;
        }
        int i = vectorIndex(key);
        if (i >= 0) {
            this.vector.set(i, value);
        } else {
            this.node.setValue(key, value);
        }
    }

    @Override
    public void setValueAt(String key, String value, int index) {
        Vector v = this.node.getValues(key, false);
        if (v == null) {
            v = new Vector();
        }
        if (v.size() <= index) {
            v.setSize(index + 1);
        }
        v.set(index, value);
        this.node.setValues(key, v);
    }

    /** Sets the value at the index of the row vector, or else of the index-th key. */
    @Override
    public void setStringAt(int index, String value) {
        if (this.enabled && this.vector != null) {
            if (this.vector.size() <= index) {
                this.vector.setSize(index + 1);
            }
            this.vector.set(index, value);
        } else {
            setValue(getName(index), value);
        }
    }

    /** Removes the keys that match the pattern. */
    @Override
    public void remove(String key) {
        this.node.removeAll(key);
    }

    @Override
    public void copyFrom(PropertyBag pb) {
        if (pb == null) {
            return;
        }
        for (String key : pb.getKeys()) {
            Vector<String> v = new Vector<String>();
            for (String s : pb.getValues(key)) {
                v.add(s);
            }
            this.node.setValues(key, v);
        }
    }

    @Override
    public void setEnabled(boolean bool) {
        this.enabled = bool;
    }

    @Override
    public boolean isEmpty() {
        return this.node.getKeys().isEmpty() && (this.vector == null || this.vector.isEmpty());
    }

    @Override
    public HashMap getMap() {
        return this.map;
    }

    @Override
    public void setMap(HashMap map) {
        this.map = map;
    }

    @Override
    public Vector getVector() {
        return this.vector;
    }

    /** The values in the map's order; enabled with a map, each value is also set in the item under its name, so a pushed row carries it. */
    @Override
    public void setVector(Vector vect) {
        this.vector = vect;
        if (this.enabled && this.map != null && vect != null) {
            for (Object e : this.map.entrySet()) {
                Object index = ((java.util.Map.Entry) e).getValue();
                if (index instanceof Integer && (Integer) index < vect.size() && vect.get((Integer) index) != null) {
                    this.node.put((String) ((java.util.Map.Entry) e).getKey(), vect.get((Integer) index).toString());
                }
            }
        }
    }

    /** Adds a value to those under the key. */
    @Override
    public void setNamed(String key, String name) {
        this.node.addValue(key, name);
    }

    /** Sets the key's values to those of the vector. */
    @Override
    public void setList(String name, Vector vect) {
        this.node.setValues(name, vect);
    }

    /** The name of the index-th key. */
    @Override
    public String getName(int index) {
        String[] keys = getKeys();
        return index < 0 || index >= keys.length ? null : keys[index];
    }

    /** The valueIndex-th value of the index-th key. */
    @Override
    public String getStringAt(int index, int valueIndex) {
        return getStringAt(getName(index), valueIndex);
    }

    /** The number of values of the index-th key. */
    @Override
    public int getCount(int index) {
        return getCount(getName(index));
    }
}
