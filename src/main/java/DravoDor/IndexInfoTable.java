/*
 * Defines a 15-column table of index metadata with its select, delete and insert statements, and
 * turns engine rows back into IndexInfoRow objects. readIndexRows reads columns by position, so
 * their order must match the select list built in the constructor, which leaves out Index.
 */
package DravoDor;

class IndexInfoTable extends IndexInfoResultSet {
  public IndexInfoTable(DataSource dataSource) {
    // 15 matches the number of columns added below.
    this.init(dataSource, 15);
    this.columns.add(this.column("Index", "INTEGER", null));
    this.columns.add(this.column("Ordinal", "INTEGER", null));
    this.columns.add(this.column("CatalogName", "VARCHAR", "512"));
    this.columns.add(this.column("SchemaName", "VARCHAR", "512"));
    this.columns.add(this.column("TableName", "VARCHAR", "512"));
    this.columns.add(this.column("ColumnName", "VARCHAR", "512"));
    this.columns.add(this.column("IndexName", "VARCHAR", "512"));
    this.columns.add(this.column("SortOrder", "VARCHAR", "20"));
    this.columns.add(this.column("IsUnique", "BIT", null));
    this.columns.add(this.column("IsPrimary", "BIT", null));
    this.columns.add(this.column("Type", "INTEGER", null));
    this.columns.add(this.column("ExtraInfo", "TEXT", "10000"));
    this.columns.add(this.column("CreateTime", "TIMESTAMP", null));
    this.columns.add(this.column("Version", "VARCHAR", "50"));
    this.columns.add(this.column("Edition", "VARCHAR", "50"));
    this.selectQuery = this.buildSelect(new String[]{"Ordinal", "CatalogName", "SchemaName", "TableName", "ColumnName",
        "IndexName", "SortOrder", "IsUnique", "IsPrimary", "Type", "ExtraInfo", "CreateTime", "Version",
        "Edition"}, null, null, new String[]{"Index"});
    this.deleteQuery = this.buildDelete(null, null);
    // The first thirteen columns take parameters @p0 to @p12; Version and Edition take the
    // versionValue and editionValue fields instead of parameters.
    this.insertQuery = this.buildInsert(new String[]{"Index", "Ordinal", "CatalogName", "SchemaName", "TableName", "ColumnName",
        "IndexName", "SortOrder", "IsUnique", "IsPrimary", "Type", "ExtraInfo", "CreateTime", "Version", "Edition"},
        new Object[]{new ColumnDef("@p0"), new ColumnDef("@p1"), new ColumnDef("@p2"),
            new ColumnDef("@p3"), new ColumnDef("@p4"), new ColumnDef("@p5"), new ColumnDef("@p6"),
            new ColumnDef("@p7"), new ColumnDef("@p8"), new ColumnDef("@p9"), new ColumnDef("@p10"),
            new ColumnDef("@p11"), new ColumnDef("@p12"), this.versionValue, this.editionValue});
  }

  public IndexInfoRow[] readIndexRows(EngineResult ctx) throws Exception {
    RowCollector collector = new RowCollector();
    TypeConverter converter = new TypeConverter();
    boolean readMetadata = true;

    while (ctx.next()) {
      // Only the first row's CreateTime is stored; with no rows it is never set and an empty array
      // comes back.
      if (readMetadata) {
        this.setCreateTime(ctx.getValue(11, java.sql.Types.TIMESTAMP));
        readMetadata = false;
      }

      // Position 0 is Ordinal because Index is not selected. A null Ordinal, IsUnique, IsPrimary
      // or Type would throw NullPointerException when unboxed.
      int ordinal = (Integer) ctx.getValue(0, java.sql.Types.INTEGER);
      String catalogName = (String) ctx.getValue(1, java.sql.Types.VARCHAR);
      String schemaName = (String) ctx.getValue(2, java.sql.Types.VARCHAR);
      String tableName = (String) ctx.getValue(3, java.sql.Types.VARCHAR);
      String columnName = (String) ctx.getValue(4, java.sql.Types.VARCHAR);
      String indexName = (String) ctx.getValue(5, java.sql.Types.VARCHAR);
      String sortOrder = (String) ctx.getValue(6, java.sql.Types.VARCHAR);
      boolean isUnique = (Boolean) ctx.getValue(7, java.sql.Types.BOOLEAN);
      boolean isPrimary = (Boolean) ctx.getValue(8, java.sql.Types.BOOLEAN);
      int indexType = (Integer) ctx.getValue(9, java.sql.Types.INTEGER);
      String extraInfo = (String) ctx.getValue(10, java.sql.Types.VARCHAR);
      // The constructor takes indexName before columnName, the reverse of the column order;
      // ExtraInfo text is parsed by TypeConverter first.
      collector.add(new IndexInfoRow(catalogName, schemaName, tableName, indexName, columnName, isUnique,
          isPrimary, indexType, sortOrder, ordinal, converter.parse(extraInfo)));
    }

    return collector.rows();
  }
}
