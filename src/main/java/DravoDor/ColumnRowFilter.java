/*
 * Narrows a metadata row list when the filter kind is COLUMNS: only SelectItem rows are kept,
 * DuplicateColumns.remove prunes them, and the survivors are copied into a fresh list. Any other
 * kind goes to the superclass filter unchanged.
 */
package DravoDor;

public class ColumnRowFilter extends MetadataRowFilter
{
  @Override
  protected <T> MetadataRowList<T> filter( MetadataRowList<T> metadataRows )
    throws Exception
  {
    if( kind != MetadataRowKind.COLUMNS )
      return super.filter( metadataRows );

    MetadataRowList<SelectItem> columns = new MetadataRowList<>();
    // Rows that are not SelectItem are dropped from the result.
    for( T row : metadataRows )
      if( row instanceof SelectItem )
        columns.add( (SelectItem) row );

    // Duplicate pruning runs on the SelectItem-only list, so dropped rows of other types never
    // take part in it.
    DuplicateColumns.remove( columns );

    MetadataRowList<T> results = new MetadataRowList<>();
    for( SelectItem info : columns )
    {
      results.add( (T) info );
    }

    return results;
  }
}
