package DravoDor;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

class TimeRangeSplitter implements IndexPlanner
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
    Variable variable = filter.getVariable();
    if( variable instanceof ColumnVariable )
    {
      ColumnVariable columnVariable = (ColumnVariable) variable;
      if( columnVariable.isSingleColumn() )
      {
        // Only these three type codes qualify, as in the check described above.
        if( columnVariable.getType() == Types.DATE
              || columnVariable.getType() == Types.TIME
              || columnVariable.getType() == Types.TIMESTAMP )
        {
          // Exactly one group with two bounds qualifies. Any other shape is left unsplit.
          return filter.size() == 1 && filter.get( 0 ).size() == 2;
        }
      }
    }
    return false;
  }

  @Override
  public List<Disjunction> findCandidates( Disjunction filter , TableInfo partition , Context context ) throws Exception
  {
    if( ( partition instanceof PartitionedTable ) && isDateRangeFilter( filter ) )
    {
      Conjunction bounds = filter.get( 0 );
      return splitRange( filter.getVariable() , (PartitionedTable) partition , bounds.get( 0 ) , bounds.get( 1 ) , context );
    }
    // Null means the partition or the filter does not qualify for splitting.
    return null;
  }

  private static List<Disjunction> splitRange( Variable variable , PartitionedTable partition , Constraint lowerBound , Constraint upperBound , Context context ) throws Exception
  {
    List<Disjunction> ret = null;

    Operator minBinOp = lowerBound.getOperator();
    // Inner chunks close with the strictness opposite to the lower bound, so the next chunk, which
    // opens with the lower bound's operator, holds each edge row once: > with <=, >= with <. Only
    // the last chunk takes the filter's own upper operator.
    Operator maxBinOp = ( minBinOp == Operator.BIGGER ? Operator.SMALLER_EQUAL : Operator.SMALLER );
    Variable lowerValue = lowerBound.getVariable();
    Variable upperValue = upperBound.getVariable();

    long epoch1 = evaluateEpoch( lowerValue , context );
    long epoch2 = evaluateEpoch( upperValue , context );
    // Chunk size is the partition size times 10,000,000 epoch units (ms), e.g. 3 gives 30,000,000.
    long chunkLength = partition.getPartitionSize() * 10000000L;
    long curr = epoch1;
    // When epoch1 >= epoch2 no chunk is built and null is returned.
    while( curr < epoch2 )
    {
      // Clamps the last chunk to epoch2. With epoch1=0, epoch2=25,000,000 and size 1, this gives
      // [0,10M], [10M,20M] and [20M,25M].
      long next = Math.min( curr + chunkLength , epoch2 );
      if( next == epoch2 )
        maxBinOp = upperBound.getOperator();

      Variable biggerThan = buildDateExpr( variable.getType() , curr , context );
      Variable smallerThan = buildDateExpr( variable.getType() , next , context );

      Conjunction terms = new Conjunction();
      terms.add( new Constraint( biggerThan , minBinOp , PropagationMode.ValuePropagation ) );
      terms.add( new Constraint( smallerThan , maxBinOp , PropagationMode.ValuePropagation ) );
      Disjunction subStatement = new Disjunction( variable , terms );
      if( ret == null )
        ret = new ArrayList<Disjunction>();
      ret.add( subStatement );

      curr = next;
    }
    return ret;
  }

  private static Variable buildDateExpr( int type , long pointInTime , Context context ) throws Exception
  {
    Clock clock;
    clock = Clock.fromMillis( pointInTime , false );
    if( type == Types.TIME )
      clock.setKind( 2 );
    else if( type == Types.DATE )
      clock.setKind( 1 );
    ExpressionBase tree = new ColumnDef( new TypedValue( new ValueType( type ) , clock ) );
    return new Variable( tree , type );
  }

  /**
   * Reads the bound as a Clock, first directly and then after conversion to type 93. Returns 0 if
   * neither gives a Clock.
   */
  private static long evaluateEpoch( Variable expr , Context context ) throws Exception
  {
    Object cell = expr.getExpression().evaluate( new Row( null ) , null );
    Object value = cell;
    if( value instanceof Clock )
      return ( (Clock) value ).toMillis();

    value = new ValueConverter().convert( cell , Types.TIMESTAMP , 0 );
    if( value instanceof Clock)
      return ( (Clock) value ).toMillis();

    return 0;
  }
}
