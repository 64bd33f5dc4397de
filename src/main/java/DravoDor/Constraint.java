package DravoDor;

/**
 * One bound of a clause: the variable of the clause compared by an operator with a bound's value.
 */
public class Constraint {
   private final Variable bound;
   private final Operator operator;
   private final PropagationMode mode;

   public Constraint(Variable bound, Operator operator, PropagationMode mode) {
      this.bound = bound;
      this.operator = operator;
      this.mode = mode;
   }

   public Operator getOperator() {
      return this.operator;
   }

   /** The bound. */
   public Variable getVariable() {
      return this.bound;
   }

   /** The bound's value expression, or null when it has none. */
   public AbstractCommandBase getValue() {
      return this.bound == null ? null : this.bound.getExpression();
   }
}
