/*
 * Turns a property bag into a flat list that alternates name and value. Names in the exclusion
 * list passed to the constructor are skipped, as are entries with an empty name or value. Null is
 * returned when nothing qualifies.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class PairCollector {
   private final String[] keys;

   public PairCollector(String[] keys) {
      this.keys = keys;
   }

   public List<String> collectPairs(PropertyBag params) throws AuthException {
      List<String> result = new ArrayList<String>(30);
      // When isEmpty is true, the names come from the bag's map; otherwise they come from getKeys.
      // Both paths apply the same filter.
      if (params.isEmpty()) {
         for (String key : (Set<String>) params.getMap().keySet()) {
            addIfValid(result, params, key, this.keys);
         }
      } else {
         String[] allKeys = params.getKeys();
         for (int i = 0; i < allKeys.length; ++i) {
            addIfValid(result, params, allKeys[i], keys);
         }
      }

      return result.size() > 0 ? result : null;
   }

   private static void addIfValid(List<String> list, PropertyBag params, String name, String[] excluded) throws AuthException {
      if (!StringUtils.isEmpty(name) && !StringUtils.contains(excluded, name)) {
         // Only the first value (index 0) of each name is used. For example, exclusions {"a"} with
         // a bag a=1, b=2 give ["b", "2"].
         String value = params.getStringAt(name, 0);
         if (!StringUtils.isEmpty(value)) {
            list.add(name);
            list.add(value);
         }
      }
   }
}
