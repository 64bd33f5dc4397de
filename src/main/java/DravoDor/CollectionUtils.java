package DravoDor;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

/**
 * Static helpers for the Hashtables and host names the socket parts keep.
 */
class CollectionUtils {

    /** Stores value under key; a null value removes the key, as a Hashtable holds no null. */
    public static void put(Hashtable table, Object key, Object value) {
        if (value == null) {
            table.remove(key);
        } else {
            table.put(key, value);
        }
    }

    public static Object get(Hashtable table, Object key) {
        return table.get(key);
    }

    /** The keys as they are now. */
    public static StringIterator keys(Hashtable table) {
        return new StringIterator(table.keySet());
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
