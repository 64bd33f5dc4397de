package DravoDor;

/**
 * The cache of a source before its first read: only how many places will read it.
 */
public class LazyCache extends CacheEntry {
   private final int count;

   private LazyCache(int count) {
      this.count = count;
   }

   public static LazyCache create(int count, Environment environment) {
      return new LazyCache(count);
   }

   @Override
   public int getCount() {
      return this.count;
   }
}
