package DravoDor;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

/**
 * Iterates over a copy of a set of keys, so the table they came from may change meanwhile.
 */
class KeyIterator implements Iterator<Object> {
    private final Iterator<Object> keys;

    KeyIterator(Collection<?> keys) {
        this.keys = new Vector<Object>(keys).iterator();
    }

    public boolean hasNext() {
        return keys.hasNext();
    }

    public Object next() {
        return keys.next();
    }
}
