package DravoDor;

/**
 * What a part of a query is bound to: the table (or table partition) a condition reads.
 */
public class Marker {
   private final DataSource source;

   public Marker() {
      this(null);
   }

   public Marker(DataSource source) {
      this.source = source;
   }
}
