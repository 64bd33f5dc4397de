package DravoDor;

/**
 * The Variable of a condition on a column.
 */
public class ColumnVariable extends Variable {
   public ColumnVariable(ColumnExpr column, int type) {
      super(column, type);
   }

   /** Whether it is one plain column. */
   public boolean isSingleColumn() {
      return getColumn() != null;
   }
}
