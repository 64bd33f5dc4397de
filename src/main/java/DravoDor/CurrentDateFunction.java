package DravoDor;

public class CurrentDateFunction extends FunctionBase
{
  public CurrentDateFunction()
  {
    super("CURRENT_DATE",91,0,0);
  }

  @Override
  public Object evaluate (EvalContext context , Object[] args )
    throws Exception
  {
    b(args);
    Clock now = Clock.a();
    // Returns a new Clock built from three fields of the current time.
    return new Clock(now.h(),now.k(),now.l());
  }
}
