/*
 * Implements the one-argument COT function: a null argument gives null, otherwise the result is
 * the cosine of the value divided by its sine.
 */
package DravoDor;

public class CotFunction extends FunctionBase
{
	public CotFunction()
	{
		super("COT", java.sql.Types.DOUBLE, 1, 1);
	}
	
	@Override
	public Object evaluate(EvalContext ctx, Object[] args) throws Exception
	{
		checkArgs(args);
		
		if (isNull(args[0])) return null;
		
		double val = converter.toDouble(args[0], 0.0);
		// For 0, sin is 0, so the double division gives positive infinity.
		val = Math.cos(val)/Math.sin(val);
		
		return toResult(val);
	}
}
