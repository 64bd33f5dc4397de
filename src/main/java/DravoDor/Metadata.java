package DravoDor;

/**
 * The metadata a context sees: the tables of the connection, through the metadata it wraps.
 */
public class Metadata {
   private final Metadata inner;

   public Metadata(Metadata inner) {
      this.inner = inner;
   }
}
