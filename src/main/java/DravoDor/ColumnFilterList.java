/*
 * Keeps columns in insertion order and answers metadata questions about them by ordinal or name,
 * with storage and base filtering in ColumnListBase. The per-property getters all go through
 * getColumn or getColumnByName, and the two error hooks build the messages for bad ordinals and
 * names. Lookups compare names, labels, tables and aliases without regard to case, and any failure
 * during a search becomes -1 or null. filterColumns builds a new list from the same column
 * objects, and compareColumns orders columns by catalog, schema, table and then column name.
 */
package DravoDor;

/**
 * Typed list of Column. Ordinal and name accessors throw AdoException, while the find and
 * index methods return null or -1 instead of throwing.
 */
public class ColumnFilterList extends ColumnListBase<Column> implements Iterable<Column> {
   public ColumnFilterList(Column[] columns) {
       super(columns);
   }

   public ColumnFilterList() {
       super(new Column[0]);
   }

   /**
    * The base list returns a plain item, so it is cast back to Column here.
    */
   public Column getColumn(int ordinal) throws AdoException {
       return (Column) getItem(ordinal);
   }

   public Column getColumnByName(String name) throws AdoException {
       return (Column) getItemByName(name);
   }

   public int getDataType(int ordinal) throws AdoException {
       return getColumn(ordinal).getDataType();
   }

   public String getCatalogName(int ordinal) throws AdoException {
       return getColumn(ordinal).getCatalogName();
   }

   public String getSchemaName(int ordinal) throws AdoException {
       return getColumn(ordinal).getSchemaName();
   }

   public String getTableName(int ordinal) throws AdoException {
       return getColumn(ordinal).getTableName();
   }

   public String getColumnName(int ordinal) throws AdoException {
       return getColumn(ordinal).getColumnName();
   }

   public String getColumnNameByName(String name) throws AdoException {
       return getColumnByName(name).getColumnName();
   }

   public String getRemarks(int ordinal) throws AdoException {
       return getColumn(ordinal).getDescription();
   }

   public int getPrecision(int ordinal) throws AdoException {
       return getColumn(ordinal).getPrecision();
   }

   public int getPrecisionByName(String name) throws AdoException {
       return getColumnByName(name).getPrecision();
   }

   public boolean isCaseSensitive(int ordinal) throws AdoException {
       return getColumn(ordinal).isCaseSensitive();
   }

   public boolean isSearchable(int ordinal) throws AdoException {
       return getColumn(ordinal).isSearchable();
   }

   public boolean isReadOnly(int ordinal) throws AdoException {
       return getColumn(ordinal).isReadOnly();
   }

   public boolean isReadOnlyByName(String name) throws AdoException {
       return getColumnByName(name).isReadOnly();
   }

   public boolean isWritable(int ordinal) throws AdoException {
       return getColumn(ordinal).isWritable();
   }

   public boolean isWritableByName(String name) throws AdoException {
       return getColumnByName(name).isWritable();
   }

   public boolean isDefinitelyWritable(int ordinal) throws AdoException {
       return getColumn(ordinal).isDefinitelyWritable();
   }

   public boolean isDefinitelyWritableByName(String name) throws AdoException {
       return getColumnByName(name).isDefinitelyWritable();
   }

   /**
    * True when a column matches by label or, failing that, by name, under the rules of
    * indexOfColumnMatch.
    */
   public boolean hasColumn(String columnName, String columnLabel) {
       return findColumn(columnName, columnLabel) != null;
   }

   /**
    * Maps a fixed set of attribute names onto the column's getters; any other attribute yields the
    * table name.
    */
   protected String getMetadataValue(Column column, String attribute) {
       if ("CatalogName".equals(attribute)) {
           return column.getCatalogName();
       } else if ("SchemaName".equals(attribute)) {
           return column.getSchemaName();
       } else if ("TableName".equals(attribute)) {
           return column.getTableName();
       } else if ("ColumnName".equals(attribute)) {
           return column.getColumnName();
       } else {
           return column.getTableName();
       }

   }

   public Column findColumn(String columnName, String columnLabel) {
       // An index of -1 gives null, and an AdoException from getColumn is also turned into null.
       int index = findColumnIndex(columnName, columnLabel);
       try {
           return index > -1 ? getColumn(index) : null;
       } catch (AdoException e) {
           return null;
       }

   }

   public int findColumnIndex(String columnName, String columnLabel) {
       // Passing null as the table name makes every table match, so only the column name or label
       // decides.
       return indexOfColumn(null, columnName, columnLabel);
   }

   public int indexOfColumn(String tableAlias, String columnName, String columnLabel) {
       // The table name is null here, so an alias equal to it is never treated as redundant.
       return indexOfColumnMatch(null, tableAlias, columnName, columnLabel);
   }

   public int indexOfColumnMatch(String tableName, String tableAlias, String columnName, String columnLabel) {
       try {
           // an alias or label is only used when it differs from the plain name
           boolean useAlias = !StringUtils.isEmpty(tableAlias) && !tableAlias.equalsIgnoreCase(tableName);
           boolean useLabel = !StringUtils.isEmpty(columnLabel) && !columnLabel.equalsIgnoreCase(columnName);
           for (int i = 0; i < size(); i++) {
               Column column = (Column) getItem(i);
               // With an alias, only columns carrying that alias qualify; without one, a null
               // table name admits every column and otherwise the table names must match. For
               // example, table "Orders" with alias "o" checks only columns whose alias is "o",
               // and label "TOTAL" with name "total" is ignored because the two differ only in
               // case.
               if (useAlias ? tableAlias.equalsIgnoreCase(column.getTableAlias()) : tableName == null || tableName.equalsIgnoreCase(column.getTableName())) {
                   if (useLabel) {
                       if (columnLabel.equalsIgnoreCase(column.getColumnLabel())) {
                           return i;
                       }
                   } else if (columnName != null && columnName.equalsIgnoreCase(column.getColumnName())) {
                       return i;
                   }
               }

           }
           return -1;
       } catch (Exception e) {
           // Any exception raised while reading the columns turns into "not found" instead of
           // propagating.
           return -1;
       }
   }

   public boolean containsColumn(String name) {
       // Searches by name alone, since a null label is never used.
       return findColumn(name, null) != null;
   }

   /** A property of the column at the index, or null past the last column. */
   public String getMetadataAt(int index, String name) throws AdoException {
       return index < size() ? getMetadataValueAt(index, name) : null;
   }

   @Override
   public java.util.Iterator<Column> iterator() {
       return items.iterator();
   }

   /** Appends the column: a column's ordinal is its place in the list. */
   @Override
   public void add(Object column) {
       items.add((Column) column);
   }

   public Column[] toArray() {
       return items.toArray(new Column[items.size()]);
   }

   public ColumnFilterList filterColumns(String tableName, boolean includeHidden, ColumnMatcher columns) throws Exception {
       // Hidden columns are dropped unless includeHidden is set. Pseudo columns are kept only when
       // the matcher accepts their table and column name, while ordinary columns are kept without
       // consulting the matcher.
       ColumnFilterList columnList = new ColumnFilterList();
       for (int i = 0; i < items.size(); i++) {
           Column column = items.get(i);
           if (includeHidden || !column.isHidden()) {
               if (StringUtils.toBoolean(column.getProperty("IsPseudoColumn"), false)) {
                   String columnTable = column.getTableName();
                   // A pseudo column with no table of its own is checked against the table name
                   // passed in.
                   if (columnTable == null) {
                       columnTable = tableName;
                   }
                   if (!columns.matches(columnTable, column.getColumnName())) {
                       continue;
                   }
               }
               columnList.add(column);
           }
       }
       return columnList;
    }

   @Override
   public String getMetadataValueAt(int ordinal, String attribute) throws AdoException {
       return getColumn(ordinal).getProperty(attribute);
   }

   @Override
   public String getMetadataValueByName(String name, String attribute) throws AdoException {
       return getColumnByName(name).getProperty(attribute);
   }

   public int compareColumns(Column column1, Column column2) {
       // Each level is compared only when the ones before it are equal: two columns in the same
       // catalog and schema but in tables "A" and "B" are ordered by the table names alone. A null
       // column sorts before a non-null one, and two nulls compare equal.
       if (column1 != null) {
           if (column2 != null) {
               int result = compareText(column1.getCatalogName(), column2.getCatalogName());
               if (result != 0) {
                   return result;
               }
               result = compareText(column1.getSchemaName(), column2.getSchemaName());
               if (result != 0) {
                   return result;
               }
               result = compareText(column1.getTableName(), column2.getTableName());
               if (result != 0) {
                   return result;
               }
               return compareText(column1.getColumnName(), column2.getColumnName());
           }
           return 1;
       }
       return column2 != null ? -1 : 0;
   }

   protected String columnNameOf(Column column) {
       return column.getColumnName();
   }

   @Override
   protected void throwIndexError(int ordinal) throws AdoException {
       // The message names the table of the first column; an empty list has no table to name, so
       // it gets the shorter message.
       if (size() > 0) {
           throw ErrorFactory.create(ErrorCategory.CORE, "Invalid column index [{0}] for table '{1}'.", Integer.valueOf(ordinal), getTableName(0));
       } else {
           throw ErrorFactory.create(ErrorCategory.CORE, "Invalid column index [{0}]", Integer.valueOf(ordinal));
       }

   }

   @Override
   protected void throwNameError(String name) throws AdoException {
       if (size() > 0) {
           throw ErrorFactory.create(ErrorCategory.CORE, "Invalid column name '{0}' for table '{1}'.", new Object[] {
               name,
               getTableName(0)
           });
       } else {
           throw ErrorFactory.create(ErrorCategory.CORE, "Invalid column name '{0}'.", new Object[] {
               name
           });
       }
   }

   protected boolean matchesFilter(Column column, int type, String catalogName, String schemaName) {
       // Type 1001 keeps the columns that are not hidden, and type 1002 keeps the columns whose
       // IsPseudoColumn property is not true; any other type is decided by the base class.
       if (type == 1001) {
           return !column.isHidden();
       } else if (type == 1002) {
           try {
               return !StringUtils.toBoolean(column.getProperty("IsPseudoColumn"), false);
           } catch (Exception e) {
               // A column whose property cannot be read is excluded.
               return false;
           }

       } else {
           return super.matchesFilter(column, type, catalogName, schemaName);
       }

   }

   public static Column[] adjustColumns(Column[] cols, int forType) {
       // Returns a new array of the same length; ColumnImpl entries are adjusted through
       // ColumnImpl.adjusted and all others through Column.adjusted.
       if (cols == null) {
           return null;
       } else {
           Column[] copyCols = new Column[cols.length];
           for (int c = 0; c < cols.length; c++) {
               Column col = cols[c];
               if (col instanceof ColumnImpl) {
                   copyCols[c] = ColumnImpl.adjusted((ColumnImpl) col, forType);
               } else {
                   copyCols[c] = Column.adjusted(col, forType);
               }
           }
           return copyCols;
       }
    }

   /**
    * These bridge overrides cast, so an item that is not a Column throws ClassCastException.
    */
   @Override
   protected boolean matchesFilter(Object item, int ordinal, String name, String attribute) {
       return matchesFilter((Column) item, ordinal, name, attribute);
   }

   @Override
   protected String getMetadataValue(Object item, String name) {
       return getMetadataValue((Column) item, name);
   }

   @Override
   protected String columnNameOf(Object item) {
       return columnNameOf((Column) item);
   }

   @Override
   public int compare(Object item1, Object item2) {
       return compareColumns((Column) item1, (Column) item2);
   }
}
