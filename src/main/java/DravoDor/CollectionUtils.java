package DravoDor;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

/**
 * Static helpers on the program's Hashtables.
 */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    /** Lets the waiters on the signal go on. */
    public static void release(java.util.concurrent.CountDownLatch signal) {
        signal.countDown();
    }

    /** Sets the key's value; a null value removes the key. */
    public static void put(Hashtable table, Object key, Object value) {
        if (value == null) {
            table.remove(key);
        } else {
            table.put(key, value);
        }
    }

    public static int size(Hashtable table) {
        return table.size();
    }

    /** The value of key, or null for no key or no value. */
    public static Object get(Hashtable table, Object key) {
        return key == null ? null : table.get(key);
    }

    /** The keys as they are now, so the table may change while they are gone through. */
    public static KeyIterator keys(Hashtable table) {
        return new KeyIterator(table.keySet());
    }

    /**
     * The address of a host name or address literal. An unknown host gives null, or the error
     * when required is set.
     */
    public static InetAddress resolve(String host, boolean required) {
        try {
            return InetAddress.getByName(host);
        } catch (UnknownHostException ex) {
            if (required) {
                throw new Asn1Exception(ex);
            }
            return null;
        }
    }
}
