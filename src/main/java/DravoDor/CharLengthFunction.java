/*
 * Implements a one-argument SQL function that returns the character count of a string argument and
 * hands every other value to the default function.
 */
package DravoDor;

public class CharLengthFunction extends FunctionBase {
   public CharLengthFunction() {
      super("CHAR_LENGTH", java.sql.Types.INTEGER, 1, 1);
   }

   @Override
   public Object evaluate(EvalContext context, Object[] args) throws Exception {
      checkArgs(args);
      // String.length counts UTF-16 code units, so "abc" gives 3.
      return args[0] instanceof String ? ((String)args[0]).length() : (new DefaultFunction()).evaluate(context, args);
   }
}
