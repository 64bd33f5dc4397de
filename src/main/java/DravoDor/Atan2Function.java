/*
 * Computes ATN2 as the two-argument arc tangent of its first argument over its second, returning
 * null when either argument is null.
 */
package DravoDor;

public class Atan2Function extends FunctionBase {
  public Atan2Function() {
    super("ATN2",java.sql.Types.DOUBLE,2,2);
  }

  @Override
  public Object evaluate(EvalContext ctx, Object fparams[]) throws Exception {
    checkArgs(fparams);
    if (!isNull(fparams[0])
        && !isNull(fparams[1])) {
      return toResult(Math.atan2(converter.toDouble(fparams[0],0.0D),converter.toDouble(fparams[1],0.0D)));
    } else {
      return null;
    }
  }
}
