/*
 * Implements the one-argument EXP function: e raised to the argument as a double, or null for a
 * null argument.
 */
package DravoDor;

public class ExpFunction extends FunctionBase {
    public ExpFunction() {
        super("EXP", java.sql.Types.DOUBLE, 1, 1);
    }

    @Override
    public Object evaluate(EvalContext ctx, Object args[]) throws Exception {
        checkArgs(args);

        if (isNull(args[0]))
            return null;
        else
            return toResult(Math.pow(Math.E, converter.toDouble(args[0], 1.0D)));
    }
}
