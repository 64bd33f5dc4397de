package DravoDor;

/**
 * A Variable that matches any other in value propagation.
 */
public class AnyVariable extends Variable {
   public AnyVariable(ExpressionBase expression, int type) {
      super(expression, type);
   }
}
