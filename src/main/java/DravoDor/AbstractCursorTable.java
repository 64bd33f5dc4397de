/*
 * Streams a table's rows one at a time from an engine result that subclasses create, read and
 * describe. initialize must run first: it stores the session, closes any source left open, calls
 * configure, then loads the columns and builds a row set with one DEFAULT status per column. Each
 * fetch opens the source on first use and returns one row built cell by cell; once the source has
 * no more rows it is closed and the row set is returned. The column metadata methods read the
 * columns that initialize loaded.
 */
package DravoDor;

public abstract class AbstractCursorTable extends ValueBase implements TableCursor {
   private RowSet rowSet;

   private EngineResult source;

   private ColumnImpl[] columns;

   private Context session;

   protected AbstractCursorTable(String name, ColumnSpec descriptor) {
       super(name, descriptor);
   }

   /**
    * Closing first means that re-initializing never keeps reading from a source opened before
    * configure ran.
    */
   private void initializeWith(Context session) throws Exception {
       closeSource();
       configure(session);
   }

   private void openSource(StatementHandle statement) throws Exception {
       // A source is created only when none is open, so successive fetch calls read the same
       // source until closeSource clears it.
       if (source == null) {
           source = createSource(statement);
       }

   }

   protected void closeSource() throws Exception {
       if (source != null) {
           source.close();
       }
       source = null;
   }

   private void ensureRowSet() throws Exception {
       if (columns == null) {
           columns = loadColumns();
       }

       // The row set is built once per instance, with one DEFAULT status for each loaded column.
       if (rowSet == null) {
           rowSet = new DefaultRowSet(getName(), session);
           for (int i = 0; i < columns.length; i++) {
               rowSet.add(RowStatus.DEFAULT);
           }

       }
   }

   private RowValueKey buildRow() throws Exception {
       RowValueKey output = new RowValueKey(getName(), null, session);
       for (int i = 0; i < source.getColumnCount(); i++) {
           output.add(readCell(source, i));
       }

       return output;
   }

   protected abstract void configure(Context context) throws Exception;

   protected abstract EngineResult createSource(StatementHandle statement) throws Exception;

   protected abstract ColumnImpl[] loadColumns() throws Exception;

   protected abstract Cell readCell(EngineResult reader, int index) throws Exception;

   protected ValueBase getStatement(StatementHandle statement) throws Exception {
       return (ValueBase) super.fetch(statement);
   }

   protected ColumnSpec[] getRowTypes() {
       return super.getColumnSpecs();
   }

   protected Column[] getColumnArray() {
       return columns;
   }

   @Override
   public void initialize(Context session) throws Exception {
       this.session = session;
       super.initialize(session);
       initializeWith(session);
       ensureRowSet();
   }

   @Override
   public Cell fetch(StatementHandle statement) throws Exception {
       openSource(statement);
       // Both a missing source and an exhausted one yield the row set; closing sets source back to
       // null, so the next fetch calls createSource again.
       if (source == null) {
           return rowSet;
       } else if (!source.next()) {
           closeSource();
           return rowSet;
       } else {
           return buildRow();
       }

   }

   @Override
   public void close() throws Exception {
       closeSource();
       super.close();
   }

   @Override
   public ColumnSpec[] getColumnSpecs() {
       // Every slot holds this table itself, one per loaded column.
       ColumnSpec[] types = new ColumnSpec[columns.length];
       for (int i = columns.length; i > 0;) {
           types[--i] = this;
       }

       return types;
   }

   @Override
   public ColumnImpl getColumnInfo(int tableIndex, int columnIndex) {
       // An index outside the columns yields a synthetic column described by this table, with
       // empty name fields and the description, or "" when there is none, as its name and label.
       if (columnIndex < 0 || columnIndex >= columns.length) {
           String description = getDescription();
           if (description == null) {
               description = "";
           }

           return new ColumnImpl(tableIndex, "", "", description, description, getName(), this.getDefaultType(), 2000, 0, this.size(), 0, 0, false, false, false, true, true, false, false, null, null, null
           );
       } else {
           ColumnImpl real = columns[columnIndex];
           return ColumnImpl.adjusted(tableIndex, real.getTableName(), real.getTableAlias(), real.getColumnName(), real.getColumnLabel(), real);
       }
   }
}
