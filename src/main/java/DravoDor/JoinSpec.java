/*
 * Holds one join of a statement as a ColumnRef whose table is the joined source and whose
 * expression is the ON condition, along with the column list and flags it was given.
 */
package DravoDor;

import java.util.List;

/**
 * A join to a source: its type, the source and the ON condition.
 */
public class JoinSpec extends ColumnRef {
    private final JoinType type;
    private final SimpleExpression condition;
    private final List columns;
    private final int flags;

    public JoinSpec(JoinType type, DataSource source, SimpleExpression condition, List columns, int flags) {
        // The superclass gets null, and the source goes into the inherited table field instead.
        super(null);
        this.type = type;
        this.table = source;
        this.condition = condition;
        this.columns = columns;
        this.flags = flags;
    }

    public JoinType getType() {
        return this.type;
    }

    public JoinType getJoinType() {
        return this.type;
    }

    public SimpleExpression getCondition() {
        return this.condition;
    }

    @Override
    public SimpleExpression getExpression() {
        return this.condition;
    }

    public List getColumns() {
        return this.columns;
    }

    @Override
    public ExpressionList getArguments() {
        // A fresh list on each call, empty when no columns were given, so adding to it leaves the
        // stored columns as they are.
        ExpressionList list = new ExpressionList();
        if (this.columns != null) {
            list.addAll(this.columns);
        }
        return list;
    }

    public int getFlags() {
        return this.flags;
    }
}
