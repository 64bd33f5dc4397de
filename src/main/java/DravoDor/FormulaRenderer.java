/*
 * Turns a condition tree into SQL text by recursing over its node kinds: columns, literal values,
 * binary comparisons, and AND or OR pairs, with any other kind rejected as an SQL error.
 */
package DravoDor;

/**
 * Writes a condition of columns, literals, comparisons, AND and OR as SQL text.
 */
public final class FormulaRenderer {
   private static final FormulaRenderer INSTANCE = new FormulaRenderer();

   private FormulaRenderer() {
   }

   public static FormulaRenderer getInstance() {
      return INSTANCE;
   }

   public String render(SimpleExpression e) {
      if (e instanceof ColumnExpr) {
         ColumnExpr c = (ColumnExpr) e;
         // A column with a source is qualified by that source's alias, for example t.Name;
         // otherwise only the bare name is written.
         return c.getSource() != null ? c.getSource().getAlias() + "." + c.getName() : c.getName();
      }
      if (e instanceof ColumnDef) {
         Object v = ((ColumnDef) e).getValue();
         if (v == null) {
            return "NULL";
         }
         // Numbers and booleans are written bare, and any other value is quoted with its inner
         // quotes doubled, so it's becomes 'it''s'.
         return v instanceof Number || v instanceof Boolean ? v.toString() : "'" + v.toString().replace("'", "''") + "'";
      }
      if (e instanceof BinaryExpression) {
         BinaryExpression b = (BinaryExpression) e;
         return render(b.getLeft()) + " " + b.getOperator().getSymbol() + " " + render(b.getRight());
      }
      if (e instanceof ConditionExpression) {
         ConditionExpression c = (ConditionExpression) e;
         // The parentheses keep nested groups in order, e.g. (a = 1 OR (b = 2 AND c = 3)).
         return "(" + render(c.getLeft()) + (c.getOperator() == LogicalOperator.And ? " AND " : " OR ") + render(c.getRight()) + ")";
      }
      throw ErrorFactory.create(ErrorCategory.SQL, "The condition cannot be written as a formula: {0}.", e.getClass().getSimpleName());
   }
}
