package DravoDor;

/**
 * A key that orders itself against another under the settings of a context.
 */
public interface SortKey<K> {
    int compareWith(K other, Context context);
}
