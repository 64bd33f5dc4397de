/*
 * Implements the EXPR SQL function. With three arguments, the first is an operator symbol that
 * parseOperator maps to an ArithmeticOperator, which is applied to the other two as TypedValues.
 * Otherwise only the first argument counts: a String is parsed as an expression and evaluated
 * against a Row built from the context, and any other value is returned as is. Every branch's
 * result is then converted to the context's column type when one is set.
 */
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
   * Matching is exact and case-sensitive. Any other text, including the empty string that evaluate
   * passes for a null symbol, throws a localized syntax error naming it.
   */
  public static ArithmeticOperator parseOperator(String op)
    throws Exception
  {
    if( op.equals("||") )
      return ArithmeticOperator.CONCAT;
    else if( op.equals("+") )
      return ArithmeticOperator.PLUS;
    else if( op.equals("-") )
      return ArithmeticOperator.MINUS;
    else if( op.equals("*") )
      return ArithmeticOperator.MULTIPLY;
    else if( op.equals("/") )
      return ArithmeticOperator.DIVIDE;
    else if( op.equals("%") )
      return ArithmeticOperator.MODULUS;
    else if( op.equals("&") )
      return ArithmeticOperator.BitwiseAND;
    else throw ErrorFactory.create( "Function" , ErrorFactory.localize( "Invalid expression syntax {0}." , new Object[]{op} ) , new Object[0] );
  }

  @Override
  public Object evaluate(EvalContext context , Object[] args)
    throws Exception
  {
    checkArgs(args);
    Object retVal = null;
    if(args.length==3)
    {
      // A null symbol becomes "", which parseOperator rejects.
      String symbol = args[0] != null ? args[0] + ""
                             : "";
      ArithmeticOperator operator = parseOperator(symbol);

      TypedValue op1,op2;

      // NULL arguments become NULL operands.
      if( isNull(args[1]) )
        op1 = new TypedValue(ValueType.NULL,null);
      else
        op1 = TypedValue.of( args[1] );

      if( isNull(args[2]) )
        op2 = new TypedValue(ValueType.NULL,null);
      else
        op2 = TypedValue.of( args[2] );

      TypedValue result = operator.apply(op1,op2);
      // An operator result of type NULL is returned as Java null, not as a TypedValue.
      retVal = ( result.getType() == ValueType.NULL ) ? null : result.getValue();
    }
    else if(args[0] instanceof String)
    {
      String script = (String) args[0];
      // Empty scripts are returned as given, without parsing.
      if( StringUtils.isEmpty( script ) )
      {
        retVal = script;
      }
      else
      {
        try
        {
          // The script is parsed anew on each call.
          retVal = ExpressionParser.parse( script ).evaluate( new Row( context ) , null );
        }
        catch( SqlSyntaxException scriptEx )
        {
          // Point a caret at the position of the syntax error
          String syntaxErr = "";
          // The caret sits under the error's column: with column 3, two spaces precede "^".
          if( scriptEx.getColumn()>0)
          {
            syntaxErr += StringUtils.NEW_LINE + script + StringUtils.NEW_LINE;
            for(int i=0;i<scriptEx.getColumn()-1;i++)
              syntaxErr+=" ";
            syntaxErr += "^";
          }
          // With no column on the exception (0 or less), the message carries an empty detail
          // instead of the caret display.
          throw ErrorFactory.create( "Function" , ErrorFactory.localize( "Invalid expression syntax {0}." , new Object[]{syntaxErr} ) , new Object[0] );
        }
      }
    }
    else
      retVal = args[0];
    // Conversion also applies to an empty script and to a passed-through non-String argument.
    ValueType colType = context.getColumnType();
    if(colType!=null)
    {
      retVal = converter.convert(retVal,colType.sqlType,colType.scale);
    }
    return retVal;
  }
}
