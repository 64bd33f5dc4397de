/*
 * Collects IndexInfoRow entries for ColumnListBase, ordering them by catalog, schema, table and
 * column name and answering named-column lookups per row. The Object overloads cast and forward to
 * the typed ones, so a row of another type throws ClassCastException. rows() returns the collected
 * items as an array.
 */
package DravoDor;

public class RowCollector extends ColumnListBase<IndexInfoRow>
{
  public RowCollector()
  {
    super(new IndexInfoRow[]{});
  }

  @Override
  public int compare( Object object1 , Object object2 )
  {
    return this.compareRows( (IndexInfoRow)object1 , (IndexInfoRow)object2 );
  }

  public IndexInfoRow[] rows() throws Exception
  {
    // toArray fills the exactly sized array given, so changing the array afterwards does not
    // change the collected items.
    return items.toArray( new IndexInfoRow[ items.size() ] );
  }

  /**
   * Null rows sort before any non-null row, and two nulls compare equal. Each later name is
   * compared only when all earlier ones tie. For example, rows with equal catalogs are ordered by
   * the schema comparison alone unless their schemas also tie.
   */
  public int compareRows( IndexInfoRow row1 , IndexInfoRow row2 )
  {
    int ret;
    if( row1 != null )
    {
      if( row2 != null )
      {
        if( 0 != ( ret = compareText( row1.getCatalogName() , row2.getCatalogName() ) ) )
          return ret;
        if( 0 != ( ret = compareText( row1.getSchemaName() , row2.getSchemaName() ) ) )
          return ret;
        if( 0 != ( ret = compareText( row1.getTableName() , row2.getTableName() ) ) )
          return ret;
        ret = compareText( row1.getColumnName() , row2.getColumnName() );

        return ret;
      }
      else
        return 1;
    }
    else
    {
      if( row2 != null )
        return -1;
      else
        return 0;
    }
  }

  @Override
  protected String getMetadataValue( Object row , String colname )
  {
    return getMetadataValue( (IndexInfoRow) row , colname );
  }

  @Override
  protected String columnNameOf( Object row )
  {
    return columnNameOf ( (IndexInfoRow) row );
  }

  /**
   * Returns the value of the named column for the given row.
   * Unknown column names yield the table name.
   */
  protected String getMetadataValue( IndexInfoRow info , String columnName )
  {
    // Names match without regard to case, so "tablename" selects the table name just as
    // "TableName" does.
    if( StringUtils.equalsIgnoreCase( "CatalogName" , columnName ) )
      return info.getCatalogName();
    else if( StringUtils.equalsIgnoreCase( "SchemaName" , columnName ) )
      return info.getSchemaName();
    else if( StringUtils.equalsIgnoreCase( "TableName" , columnName ) )
      return info.getTableName();
    else if( StringUtils.equalsIgnoreCase( "ColumnName" , columnName ) )
      return info.getColumnName();
    else
      return info.getTableName();
  }

  /**
   * No sort key is provided for these rows.
   */
  protected String columnNameOf( IndexInfoRow info )
  {
    return null;
  }
}
