package DravoDor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

/**
 * The PropertyBag: named, ordered, case-insensitive keys, each with one or more values. Enabled,
 * it also reads a row in the "map + vector" form: setMap gives lowercase column names and their
 * indexes, setVector the values in that order.
 */
public class ResultRow implements PropertyBag {
    private final LinkedHashMap<String, String> names = new LinkedHashMap<String, String>();
    private final LinkedHashMap<String, ArrayList<String>> values = new LinkedHashMap<String, ArrayList<String>>();
    private boolean enabled;
    private HashMap map;
    private Vector vector;

    private ArrayList<String> valuesOf(String key) {
        return key == null ? null : this.values.get(key.toLowerCase());
    }

    private ArrayList<String> create(String key) {
        String k = key.toLowerCase();
        ArrayList<String> list = this.values.get(k);
        if (list == null) {
            list = new ArrayList<String>();
            this.values.put(k, list);
            this.names.put(k, key);
        }
        return list;
    }

    private int vectorIndex(String key) {
        if (!this.enabled || this.map == null || this.vector == null || key == null) {
            return -1;
        }
        Object index = this.map.get(key.toLowerCase());
        return index instanceof Integer && (Integer) index < this.vector.size() ? (Integer) index : -1;
    }

    @Override
    public String getString(String key) {
        int i = vectorIndex(key);
        if (i >= 0) {
            Object v = this.vector.get(i);
            return v == null ? null : v.toString();
        }
        return getStringAt(key, 0);
    }

    @Override
    public String getStringAt(String key, int index) {
        if (index == 0 && vectorIndex(key) >= 0) {
            return getString(key);
        }
        ArrayList<String> list = valuesOf(key);
        return list == null || index < 0 || index >= list.size() ? null : list.get(index);
    }

    /** The number of values under the key. */
    @Override
    public int getInt(String key) {
        return getCount(key);
    }

    @Override
    public int getCount(String key) {
        if (vectorIndex(key) >= 0) {
            return 1;
        }
        ArrayList<String> list = valuesOf(key);
        return list == null ? 0 : list.size();
    }

    @Override
    public String[] getKeys() {
        return this.names.values().toArray(new String[0]);
    }

    @Override
    public String[] getKeys(String pattern) {
        String p = pattern.toLowerCase();
        boolean prefix = p.endsWith("*");
        if (prefix) {
            p = p.substring(0, p.length() - 1);
        }
        List<String> keys = new ArrayList<String>();
        for (String k : this.names.keySet()) {
            if (prefix ? k.startsWith(p) : k.equals(p)) {
                keys.add(this.names.get(k));
            }
        }
        return keys.toArray(new String[0]);
    }

    @Override
    public String[] getValues(String key) {
        ArrayList<String> list = valuesOf(key);
        return list == null ? new String[0] : list.toArray(new String[0]);
    }

    /** Sets the key's only value. */
    @Override
    public void setValue(String key, String value) {
        int i = vectorIndex(key);
        if (i >= 0) {
            this.vector.set(i, value);
            return;
        }
        ArrayList<String> list = create(key);
        list.clear();
        list.add(value);
    }

    @Override
    public void setValueAt(String key, String value, int index) {
        ArrayList<String> list = create(key);
        while (list.size() <= index) {
            list.add(null);
        }
        list.set(index, value);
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

    @Override
    public void remove(String key) {
        if (key != null) {
            this.values.remove(key.toLowerCase());
            this.names.remove(key.toLowerCase());
        }
    }

    @Override
    public void copyFrom(PropertyBag pb) {
        if (pb == null) {
            return;
        }
        for (String key : pb.getKeys()) {
            ArrayList<String> list = create(key);
            list.clear();
            for (String v : pb.getValues(key)) {
                list.add(v);
            }
        }
    }

    @Override
    public void setEnabled(boolean bool) {
        this.enabled = bool;
    }

    @Override
    public boolean isEmpty() {
        return this.values.isEmpty() && (this.vector == null || this.vector.isEmpty());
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

    @Override
    public void setVector(Vector vect) {
        this.vector = vect;
    }

    /** Adds a value to those under the key. */
    @Override
    public void setNamed(String key, String name) {
        create(key).add(name);
    }

    /** Sets the key's values to those of the vector. */
    @Override
    public void setList(String name, Vector vect) {
        ArrayList<String> list = create(name);
        list.clear();
        for (Object o : vect) {
            list.add(o == null ? null : o.toString());
        }
    }

    /** The name of the index-th key. */
    @Override
    public String getName(int index) {
        return index < 0 || index >= this.names.size() ? null : getKeys()[index];
    }

    /** The index2-th value of the index-th key. */
    @Override
    public String getNameAt(int index, int index2) {
        return getStringAt(getName(index), index2);
    }

    /** The number of values of the index-th key. */
    @Override
    public int getIndexOf(int index) {
        return getCount(getName(index));
    }
}
