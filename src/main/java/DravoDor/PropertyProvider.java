package DravoDor;

import java.util.Vector;

/**
 * A named set of values scripts read and write as name.key.
 */
public interface PropertyProvider {
    Vector getValues(String key);

    /** Sets the value; gives it back, or null when the key cannot be written. */
    String setValue(String key, String value);

    String[] getKeys();

    String getName();
}
