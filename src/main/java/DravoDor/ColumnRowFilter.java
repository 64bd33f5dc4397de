package DravoDor;

public class ColumnRowFilter extends MetadataRowFilter
{
  @Override
  protected <T> MetadataRowList<T> filter( MetadataRowList<T> metadataRows )
    throws Exception
  {
    // Other metadata kinds go to the base behaviour unchanged.
    if( kind != MetadataRowKind.COLUMNS )
      return super.filter( metadataRows );

    MetadataRowList<Column2> columns = new MetadataRowList<>();
    // Rows that are not Column2 are dropped from the result.
    for( T row : metadataRows )
      if( row instanceof Column2 )
        columns.add( (Column2) row );

    DuplicateColumns.remove( columns );

    MetadataRowList<T> results = new MetadataRowList<>();
    for( Column2 info : columns )
    {
      results.add( (T) info );
    }

    return results;
  }
}
