/*
 * Zero-argument CURRENT_DATE function that returns a new Clock built from today's year, month and
 * day, so the time of day is dropped.
 */
package DravoDor;

public class CurrentDateFunction extends FunctionBase
{
  public CurrentDateFunction()
  {
    super("CURRENT_DATE",java.sql.Types.DATE,0,0);
  }

  @Override
  public Object evaluate (EvalContext context , Object[] args )
    throws Exception
  {
    checkArgs(args);
    Clock now = Clock.now();
    return new Clock(now.getYear(),now.getMonth(),now.getDay());
  }
}
