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

    crb<SelectItem> columns = new crb<>();
    // Rows that are not SelectItem are dropped from the result.
    for( T row : metadataRows )
      if( row instanceof SelectItem )
        columns.add( (SelectItem) row );

    jnd.a( columns );

    crb<T> results = new crb<>();
    for( SelectItem info : columns )
    {
      results.add( (T) info );
    }

    return results;
  }
}
