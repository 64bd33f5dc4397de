/*
 * Keyed string store with indexed values per key and positional access by entry index; it can also
 * be backed by a name-to-index map plus a value vector. The batch insert code fills rows through
 * setMap and setVector, and the storage and connector code read and copy entries by key.
 */
package DravoDor;

import java.util.HashMap;
import java.util.Vector;

public interface PropertyBag {
    public String getString(String key) throws AuthException;
    public String getStringAt(String key, int index) throws AuthException;
    public int getInt(String key) throws AuthException;
    public String[] getKeys();
    /**
     * The keys that match the pattern, where a trailing * matches any rest ("info:*").
     */
    public String[] getKeys(String pattern);
    public String[] getValues(String key);

    public void setValue(String key, String value) throws AuthException;
    public void setValueAt(String key, String value, int index) throws AuthException;
    public void setStringAt(int index, String value) throws AuthException;
    public void remove(String key) throws AuthException;

    public void copyFrom(PropertyBag pb) throws AuthException;
    public void setEnabled(boolean bool);
    public boolean isEmpty();

    public HashMap getMap() throws AuthException;
    public void setMap(HashMap map) throws AuthException;
    public Vector getVector() throws AuthException;
    public void setVector(Vector vect) throws AuthException;

    public int getCount(String key) throws AuthException;
    public void setNamed(String key, String name) throws AuthException;
    public void setList(String name, Vector vect) throws AuthException;

    /**
     * These overloads address an entry by its position instead of its key.
     */
    public String getName(int index) throws AuthException;
    public String getStringAt(int index, int valueIndex) throws AuthException;
    public int getCount(int index) throws AuthException;
}
