package DravoDor;

import java.util.Collection;

/**
 * Entries kept in the order of their keys.
 */
public interface SortedIndex<K, V> {
    Collection<K> keys();

    Collection<V> values();
}
