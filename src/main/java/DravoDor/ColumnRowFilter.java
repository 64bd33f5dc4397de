package DravoDor;

public class ColumnRowFilter extends ysb
{
  @Override
  protected <T> crb<T> a( crb<T> metadataRows )
    throws Exception
  {
    // Other metadata kinds go to the base behaviour unchanged.
    if( b != xmb.COLUMNS )
      return super.a( metadataRows );

    crb<Column2> columns = new crb<>();
    // Rows that are not Column2 are dropped from the result.
    for( T row : metadataRows )
      if( row instanceof Column2 )
        columns.add( (Column2) row );

    jnd.a( columns );

    crb<T> results = new crb<>();
    for( Column2 info : columns )
    {
      results.add( (T) info );
    }

    return results;
  }
}
