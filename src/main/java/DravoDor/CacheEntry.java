package DravoDor;

/**
 * The cache of a source that a query reads at more than one place.
 */
public abstract class CacheEntry {
   /** How many places of the query read the source. */
   public abstract int getCount();
}
