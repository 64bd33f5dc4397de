package DravoDor;

import java.util.List;

/**
 * The rows of a source, read at its first place in the query and given again to each later place.
 * The rows are kept while the query runs.
 */
public class CachedValue extends CacheEntry {
   private final int count;
   private Column[] columns;
   private List<Object[]> rows;

   public CachedValue(int count, ConnectionScope scope, ConfigReader config, Environment environment) {
      this.count = count;
   }

   @Override
   public int getCount() {
      return this.count;
   }

   /** Whether the rows have been read. */
   public boolean isFilled() {
      return this.rows != null;
   }

   public void fill(Column[] columns, List<Object[]> rows) {
      this.columns = columns;
      this.rows = rows;
   }

   public Column[] getColumns() {
      return this.columns;
   }

   /** The rows. */
   public List<Object[]> read() {
      return this.rows;
   }
}
