package DravoDor;

/**
 * A value a query condition ranges over or bounds it with: a column of a source, or a bound's
 * value, as an expression with its java.sql.Types type.
 */
public class Variable {
   private final ExpressionBase expression;
   private final int type;

   public Variable(ExpressionBase expression, int type) {
      this.expression = expression;
      this.type = type;
   }

   public ExpressionBase getExpression() {
      return this.expression;
   }

   public int getType() {
      return this.type;
   }

   /** The kind of planner its ranges go to: its type. */
   public int getKind() {
      return this.type;
   }

   /** The column it is, or null. */
   public ColumnExpr getColumn() {
      return this.expression instanceof ColumnExpr ? (ColumnExpr) this.expression : null;
   }

   /** A column's value is one value, so both bounds of its range are the column itself. */
   public Variable upperBound() {
      return this;
   }

   public Variable lowerBound() {
      return this;
   }

   /** 0 for the same column (by name, ignoring case, and source) or the same expression. */
   public int compareWith(Variable other) {
      if (other == null) {
         return 1;
      }
      ColumnExpr a = getColumn();
      ColumnExpr b = other.getColumn();
      if (a != null && b != null) {
         int byName = a.getName().compareToIgnoreCase(b.getName());
         return byName != 0 || a.getDataSource() == b.getDataSource() ? byName : 1;
      }
      return this.expression == other.expression ? 0 : 1;
   }

   @Override
   public boolean equals(Object other) {
      return other instanceof Variable && compareWith((Variable) other) == 0;
   }

   @Override
   public int hashCode() {
      return getColumn() != null ? getColumn().getName().toLowerCase().hashCode() : System.identityHashCode(this.expression);
   }
}
