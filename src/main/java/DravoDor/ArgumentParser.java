/*
 * Turns a statement's conditions and values into a table of script inputs, from column name to
 * text. It walks the AND tree of the WHERE condition, and for a data change it takes the
 * statement's values first.
 */
package DravoDor;

import java.util.Hashtable;

/**
 * Takes the inputs of a table's script from a statement's WHERE condition: each column = value
 * joined by AND (a subquery value is left to the engine). Lenient, it passes over other conditions; strict, they are an error.
 */
public class ArgumentParser {
    private boolean lenient;

    /**
     * The connection is not kept.
     */
    public ArgumentParser(ConnectionImpl connection) {
    }

    public void setLenient(boolean lenient) {
        this.lenient = lenient;
    }

    public Hashtable<String, Object> parse(ParseOptions options, ColumnList parameters) throws Exception {
        Hashtable<String, Object> inputs = new Hashtable<String, Object>();
        Input statement = options.getQuery().getStatement();
        if (statement instanceof SelectStatement && ((SelectStatement) statement).getWhere() != null) {
            // The row holds no table data, only the parameters, so values are evaluated against
            // those alone.
            EvalContext context = new EvalContext(null, null);
            context.setParameters(parameters);
            add(((SelectStatement) statement).getWhere(), new Row(context), inputs);
        } else if (statement instanceof DataChangeStatement) {
            EvalContext context = new EvalContext(null, null);
            context.setParameters(parameters);
            ((DataChangeStatement) statement).addValues(new Row(context), inputs);
            if (((DataChangeStatement) statement).getWhere() != null) {
                add(((DataChangeStatement) statement).getWhere(), new Row(context), inputs);
            }
        }
        return inputs;
    }

    private void add(ExpressionBase condition, Row row, Hashtable<String, Object> inputs) throws Exception {
        if (condition instanceof ConditionExpression && ((ConditionExpression) condition).getOperator() == LogicalOperator.And) {
            add(((ConditionExpression) condition).getLeft(), row, inputs);
            add(((ConditionExpression) condition).getRight(), row, inputs);
            return;
        }
        if (condition instanceof BinaryExpression) {
            BinaryExpression b = (BinaryExpression) condition;
            // Only column = value with the column on the left is taken, so "1 = a" and "a = b" are
            // not. A subquery on the right is not taken either; like any other condition, it is
            // passed over when lenient and is an error otherwise.
            if (b.getOperator() == Operator.EQUAL && b.getLeft() instanceof ColumnExpr && !(b.getRight() instanceof ColumnExpr)
                    && !(b.getRight() instanceof SubqueryExpression)) {
                Object value = b.getRight().evaluate(row, null);
                // A NULL value is skipped, since a Hashtable holds no null; a repeated column
                // keeps its last value, so a = 1 AND a = 2 gives "2".
                if (value != null) {
                    inputs.put(((ColumnExpr) b.getLeft()).getName(), row.getConverter().toText(value));
                }
                return;
            }
        }
        if (!this.lenient) {
            throw ErrorFactory.create(ErrorCategory.RSB, "Only conditions of the form column = value joined by AND can be passed to the script.");
        }
    }
}
