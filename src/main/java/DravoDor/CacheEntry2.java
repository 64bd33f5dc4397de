package DravoDor;

import java.util.Base64;

/**
 * A result kept in a ResultCache under the text of its request key, valid for a lifetime from
 * when it was made.
 */
public class CacheEntry2 {
    private final String key;
    private final Object value;
    private final long created;
    private final long expires;

    public CacheEntry2(byte[] key, Object value, long lifetimeMillis) {
        this.key = keyFor(key);
        this.value = value;
        this.created = System.nanoTime();
        this.expires = System.currentTimeMillis() + lifetimeMillis;
    }

    /** The text a request key is kept under. */
    public static String keyFor(byte[] key) {
        return Base64.getEncoder().encodeToString(key);
    }

    public String getKey() {
        return this.key;
    }

    public Object getValue() {
        return this.value;
    }

    /** Whether its lifetime has not run out. */
    public boolean isValid() {
        return System.currentTimeMillis() < this.expires;
    }

    /** Whether it was made before the other; any entry is older than none. */
    public boolean isOlderThan(CacheEntry2 other) {
        return other == null || this.created < other.created;
    }
}
