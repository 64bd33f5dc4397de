/*
 * TreeMap ordered by each key's own compareWith under the given settings.
 */
package DravoDor;

import java.util.Collection;
import java.util.Comparator;
import java.util.TreeMap;

class SortedEntryMap<K extends SortKey, V> extends TreeMap<K, V> implements SortedIndex<K, V> {
    public SortedEntryMap(Context settings) {
        super(new SortedEntryMap.KeyComparator<>(settings));
    }

    @Override
    public Collection<K> keys() {
        return super.keySet();
    }

    @Override
    public Collection<V> values() {
        return super.values();
    }

    public static class KeyComparator<K extends SortKey> implements Comparator {

        private Context settings;

        public KeyComparator(Context settings) {
            this.settings = settings;
        }

        public int compareKeys(K o1, K o2) {
            // A null first key sorts before any non-null key and equals another null; a non-null
            // first key calls compareWith, which then handles a null second key.
            return o1 == null ? o2 == null ? 0 : -Integer.MAX_VALUE : o1.compareWith(o2, settings);
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareKeys((K) o1, (K) o2);
        }
    }
}
