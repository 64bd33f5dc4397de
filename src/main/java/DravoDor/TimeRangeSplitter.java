package DravoDor;

import java.util.ArrayList;
import java.util.List;

class TimeRangeSplitter implements hce
{
  /**
   * Determines if the filter is on a date/time/timestamp column and consists
   * of a single group with exactly two bounds.
   *
   * @param filter
   *          filter
   * @return true if the filter is a date/time/timestamp range with two bounds
   */
  private boolean isDateRangeFilter( Disjunction filter )
  {
    ghe variable = filter.getVariable();
    if( variable instanceof ihe )
    {
      ihe columnVariable = (ihe) variable;
      if( columnVariable.g() )
      {
        // Only these three type codes qualify, as in the check described above.
        if( columnVariable.d() == 91
              || columnVariable.d() == 92
              || columnVariable.d() == 93 )
        {
          // Exactly one group with two bounds qualifies. Any other shape is left unsplit.
          return filter.size() == 1 && filter.get( 0 ).size() == 2;
        }
      }
    }
    return false;
  }

  @Override
  public List<Disjunction> a( Disjunction filter , Marker partition , Context context ) throws Exception
  {
    if( ( partition instanceof kge ) && isDateRangeFilter( filter ) )
    {
      pxd orSplit = filter.get( 0 );
      return splitRange( filter.getVariable() , (kge) partition , orSplit.get( 0 ) , orSplit.get( 1 ) , context );
    }
    // Null means the partition or the filter does not qualify for splitting.
    return null;
  }

  private static List<Disjunction> splitRange( ghe variable , kge partition , hhe lowerBound , hhe upperBound , Context context ) throws Exception
  {
    List<Disjunction> ret = null;

    Operator minBinOp = lowerBound.b();
    // Inner chunks close with the strictness of the lower bound. Only the last chunk takes the
    // filter's own upper operator.
    Operator maxBinOp = ( minBinOp == Operator.BIGGER ? Operator.SMALLER : Operator.SMALLER_EQUAL );
    ghe varExpr1 = lowerBound.c();
    ghe varExpr2 = upperBound.c();

    long epoch1 = evaluateEpoch( varExpr1 , context );
    long epoch2 = evaluateEpoch( varExpr2 , context );
    // Chunk size is partition.k() times 10,000,000 epoch units, e.g. k()=3 gives 30,000,000.
    long chunkLength = partition.k() * 10000000L;
    long curr = epoch1;
    // When epoch1 >= epoch2 no chunk is built and null is returned.
    while( curr < epoch2 )
    {
      // Clamps the last chunk to epoch2. With epoch1=0, epoch2=25,000,000 and k()=1, this gives
      // [0,10M], [10M,20M] and [20M,25M].
      long next = Math.min( curr + chunkLength , epoch2 );
      if( next == epoch2 )
        maxBinOp = upperBound.b();

      ghe biggerThan = buildDateExpr( variable.d() , curr , context );
      ghe smallerThan = buildDateExpr( variable.d() , next , context );

      pxd terms = new pxd();
      terms.add( new hhe( biggerThan , minBinOp , xxd.ValuePropagation ) );
      terms.add( new hhe( smallerThan , maxBinOp , xxd.ValuePropagation ) );
      Disjunction subStatement = new Disjunction( variable , terms );
      if( ret == null )
        ret = new ArrayList<Disjunction>();
      ret.add( subStatement );

      curr = next;
    }
    return ret;
  }

  private static ghe buildDateExpr( int type , long pointInTime , Context context ) throws Exception
  {
    Clock cv;
    cv = Clock.c( pointInTime , true );
    if( type == 92 )
      cv.j( 2 );
    else if( type == 91 )
      cv.j( 1 );
    tbe tree = new lae( new jub( new iub( type , cv , null ) ) , null , null );
    tree.a( context );
    return new ghe( tree , context.k() );
  }

  /**
   * Reads the bound as a Clock, first directly and then after conversion to type 93. Returns 0 if
   * neither gives a Clock.
   */
  private static long evaluateEpoch( ghe expr , Context context ) throws Exception
  {
    kce cell = expr.a().e( null );
    Object value = cell.i();
    if( value instanceof Clock )
      return ( (Clock) value ).d().g();

    value = uxd.a( cell , 93 , context ).i();
    if( value instanceof Clock)
      return ( (Clock) value ).d().g();

    return 0;
  }
}
