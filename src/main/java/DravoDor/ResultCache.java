package DravoDor;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds cache entries keyed by request. Access to the entries is synchronized on a private lock.
 */
public class ResultCache {

  private Hashtable entries = new Hashtable();
  private Object lock = new Object();
  private int maxSize = 200;

  public ResultCache() {}

  /**
   * Past 200 entries, one eviction pass removes the oldest entry and every invalid one.
   */
  public void put (CacheEntry2 entry) {
    synchronized(lock) {
      CollectionUtils.put(entries,entry.getKey(),entry);
      if (CollectionUtils.size(entries) > maxSize) {
        evict();
      }
    }
  }

  public CacheEntry2 get (byte[] key) {
    synchronized(lock) {
      String cacheKey = CacheEntry2.keyFor(key);
      // Look up the entry in the cache
      CacheEntry2 ce = (CacheEntry2)CollectionUtils.get(entries,cacheKey);
      // If the entry is present in the cache but no longer valid, then remove it from the cache
      if (ce != null
       && !ce.isValid()) {
        CollectionUtils.put(entries,cacheKey,null);
        ce = null;
      }
      return ce;
    }
  }

  private void evict() {
    CacheEntry2 oldestCacheEntry = null;
    KeyIterator entryKeys = CollectionUtils.keys(entries);
    Vector keysToRemove = new Vector();
    while(entryKeys.hasNext()) {
      String id = (String)entryKeys.next();
      CacheEntry2 ce = (CacheEntry2)CollectionUtils.get(entries,id);
      if (ce != null) {
        if (!ce.isValid()) {
          keysToRemove.add(id);
        }
        if (ce.isOlderThan(oldestCacheEntry)) {
          oldestCacheEntry = ce;
        }
      }
    }

    if (oldestCacheEntry != null) {
      CollectionUtils.put(entries,oldestCacheEntry.getKey(),null);
    }

    for (int i = 0; i < keysToRemove.size(); i++) {
      CollectionUtils.put(entries,keysToRemove.get(i),null);
    }
  }

}
