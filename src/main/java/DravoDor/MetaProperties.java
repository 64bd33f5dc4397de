package DravoDor;

import java.util.List;

/**
 * Reads properties kept as a flat list of names and values.
 */
final class MetaProperties {
    private MetaProperties() {
    }

    /** The value of the named property, ignoring case, or null. */
    static String get(List pairs, String name) {
        for (int i = 0; pairs != null && i + 1 < pairs.size(); i += 2) {
            if (StringUtils.equalsIgnoreCase((String) pairs.get(i), name)) {
                return (String) pairs.get(i + 1);
            }
        }
        return null;
    }
}
