package DravoDor;

public class ExpressionFunction extends FunctionBase
{
  private boolean wrapResult;

  public ExpressionFunction()
  {
    this( false );
  }

  public ExpressionFunction( boolean wrapResult )
  {
    super("EXPR",-99,1,3);
    this.wrapResult = wrapResult;
  }

  @Override
  public boolean isWrapped()
  {
    return wrapResult;
  }

  /**
   * Any other text, including that produced by a null operator, throws a syntax error.
   */
  public static etb parseOperator(String op)
    throws Exception
  {
    if( op.equals("||") )
      return etb.CONCAT;
    else if( op.equals("+") )
      return etb.PLUS;
    else if( op.equals("-") )
      return etb.MINUS;
    else if( op.equals("*") )
      return etb.MULTIPLY;
    else if( op.equals("/") )
      return etb.DIVIDE;
    else if( op.equals("%") )
      return etb.MODULUS;
    else if( op.equals("&") )
      return etb.BitwiseAND;
    else throw wib.a( "Function" , wib.a( "Invalid expression syntax {0}." , new Object[]{op} ) , new Object[0] );
  }

  @Override
  public Object evaluate(EvalContext context , Object[] args)
    throws Exception
  {
    b(args);
    Object retVal = null;
    // Three-argument form: operator text, left operand, right operand.
    if(args.length==3)
    {
      String varOp = args[0] != null ? args[0] + ""
                             : "";
      etb operator = parseOperator(varOp);

      iub op1,op2;

      // Arguments for which a() holds become NULL operands.
      if( a(args[1]) )
        op1 = new iub(kub.NULL,null);
      else
        op1 = hub.a( args[1] );

      if( a(args[2]) )
        op2 = new iub(kub.NULL,null);
      else
        op2 = hub.a( args[2] );

      iub result = dtb.a(operator,op1,op2);
      // A NULL result is returned as Java null.
      retVal = ( result.c() == kub.NULL ) ? null : result.f();
    }
    else if(args[0] instanceof String)
    {
      String script = (String) args[0];
      // Scripts for which StringUtils.M holds are returned as given, without parsing.
      if( StringUtils.isEmpty( script ) )
      {
        retVal = script;
      }
      else
      {
        try
        {
          retVal = dif.a( script ).b( null );
        }
        catch( eif scriptEx )
        {
          // Point a caret at the position of the syntax error
          String syntaxErr = "";
          // The caret sits under character a(): with a()=3, two spaces precede "^".
          if( scriptEx.a()>0)
          {
            syntaxErr += StringUtils.a + script + StringUtils.a;
            for(int i=0;i<scriptEx.a()-1;i++)
              syntaxErr+=" ";
            syntaxErr += "^";
          }
          throw wib.a( "Function" , wib.a( "Invalid expression syntax {0}." , new Object[]{syntaxErr} ) , new Object[0] );
        }
      }
    }
    else
      retVal = args[0];
    ValueType colType = context.g();
    // Every branch's result is converted to the context's column type when one is set.
    if(colType!=null)
    {
      retVal = a.a(retVal,colType.b,colType.e,null);
    }
    return retVal;
  }
}
