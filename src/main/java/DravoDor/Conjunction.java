package DravoDor;

import java.util.ArrayList;

/**
 * An AND of constraints on one variable.
 */
public class Conjunction extends ArrayList<Constraint> {
   public Conjunction() {
   }

   private Conjunction(Conjunction copy) {
      super(copy);
   }

   /** The clause as a new list, or null when a constraint has no value. */
   public Conjunction normalize(PropagationMode mode) {
      for (Constraint c : this) {
         if (c.getValue() == null) {
            return null;
         }
      }
      return new Conjunction(this);
   }

   /** The constraints carried onto the variable: they bound it already, so the clause is kept. */
   public Conjunction propagate(Variable variable, SourceNode source, Context ctx) {
      return this;
   }
}
