/*
 * SQL CHAR function: a null argument stays null, an integer code 0 to 255 becomes that single
 * character, anything else null.
 */
package DravoDor;

public class CharFunction extends FunctionBase {
  public CharFunction() {
    super("CHAR", java.sql.Types.VARCHAR, 1, 1);
  }

  @Override
  public Object evaluate(EvalContext context, Object[] args) throws Exception {
    this.checkArgs(args);
    if (this.isNull(args[0])) {
      return null;
    } else {
      int code = converter.toInt(args[0], -1);
      return code >= 0 && code <= 255 ? "" + (char) code : null;
    }
  }
}
