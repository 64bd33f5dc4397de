package DravoDor;

import java.util.Hashtable;

/**
 * A statement part planned by NodeFactory: its conditions bound to the sources they read.
 */
public class CompiledQuery {
   private final NodeWrapper query;
   private final Hashtable<Object, Object> bindings = new Hashtable<Object, Object>();

   public CompiledQuery(NodeWrapper query) {
      this.query = query;
   }

   public NodeWrapper getQuery() {
      return this.query;
   }

   /** Each bound expression with what it is bound to (a Marker for a table). */
   public Hashtable<Object, Object> getBindings() {
      return this.bindings;
   }
}
