/*
 * Base for result readers that wrap another EngineResult. Navigation, column, value and listener
 * calls are passed to the delegate. With no delegate, as after the no-argument constructor, they
 * return fixed empty answers: false, null, 0 or -1. Subclasses override single calls to change
 * behaviour while inheriting the rest.
 */
package DravoDor;

public abstract class DelegatingReader implements EngineResult {
   protected EngineResult delegate;

   protected DelegatingReader(EngineResult inner) {
      this.delegate = inner;
   }

   protected DelegatingReader() {
   }

   public EngineResult getDelegate() {
      return this.delegate;
   }

   /**
    * Not forwarded: the count is reported as unknown (-1) even when a delegate exists.
    */
   public int count() throws Exception {
      return -1;
   }

   @Override
   public boolean next() throws Exception {
      return this.delegate != null ? this.delegate.next() : false;
   }

   @Override
   public boolean previous() throws Exception {
      return this.delegate != null ? this.delegate.previous() : false;
   }

   @Override
   public boolean absolute(int recNo) throws Exception {
      return this.delegate != null ? this.delegate.absolute(recNo) : false;
   }

   @Override
   public void close() throws Exception {
      if (this.delegate != null) {
         this.delegate.close();
      }

   }

   @Override
   public Column[] getColumns() throws Exception {
      return this.delegate != null ? this.delegate.getColumns() : null;
   }

   @Override
   public Object getValue(int column) throws Exception {
      return this.delegate != null ? this.delegate.getValue(column) : null;
   }

   @Override
   public Object getValue(int column, int sqlType) throws Exception {
      return this.delegate != null ? this.delegate.getValue(column, sqlType) : null;
   }

   @Override
   public int getColumnCount() {
      return this.delegate != null ? this.delegate.getColumnCount() : 0;
   }

   @Override
   public int getRowCount() throws Exception {
      // -1 without a delegate, the same unknown marker that count uses.
      return this.delegate != null ? this.delegate.getRowCount() : -1;
   }

   @Override
   public void setListener(RowListener listener) {
      if (this.delegate != null) {
         this.delegate.setListener(listener);
      }

   }
}
