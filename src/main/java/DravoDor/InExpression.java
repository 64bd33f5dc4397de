/*
 * Evaluates an IN test for one row: the tested value is evaluated first, then compared in turn
 * with each candidate, which are either the list's expressions or what the executor's firstColumn
 * returns for the subquery. The first equal candidate decides the result, and a NULL candidate
 * only marks the outcome as unknown.
 */
package DravoDor;

import java.util.List;

/**
 * value [NOT] IN (list) or value [NOT] IN (SELECT ...), in three-valued logic: no match with a NULL
 * in the list is unknown.
 */
public class InExpression extends ExpressionBase {
    private final ExpressionBase value;
    private final List<ExpressionBase> list;
    private final SelectStatement subquery;
    private final boolean not;

    public InExpression(ExpressionBase value, List<ExpressionBase> list, SelectStatement subquery, boolean not) {
        this.value = value;
        this.list = list;
        this.subquery = subquery;
        this.not = not;
    }

    /** The subquery, or null for a list. */
    public SelectStatement getSubquery() {
        return this.subquery;
    }

    @Override
    public Object evaluate(Row row, EngineResult source) throws Exception {
        Object v = this.value.evaluate(row, source);
        if (v == null) {
            return null;
        }
        boolean unknown = false;
        // The subquery wins when both are set, and list items are all evaluated before any
        // comparison.
        for (Object item : this.subquery != null ? row.getContext().getEngine().getExecutor().firstColumn(this.subquery) : values(row, source)) {
            if (item == null) {
                unknown = true;
            } else if (BinaryExpression.compare(v, item, row.getConverter()) == 0) {
                return !this.not;
            }
        }
        // For example, 2 IN (1, NULL) and 2 NOT IN (1, NULL) are both null, while 2 NOT IN (1, 3)
        // is true.
        return unknown ? null : this.not;
    }

    private List<Object> values(Row row, EngineResult source) throws Exception {
        List<Object> values = new java.util.ArrayList<Object>();
        for (ExpressionBase e : this.list) {
            values.add(e.evaluate(row, source));
        }
        return values;
    }

    @Override
    public ValueType getReturnType(Row row) {
        return ValueType.BOOLEAN;
    }
}
