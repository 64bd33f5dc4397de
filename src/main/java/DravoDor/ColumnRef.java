package DravoDor;

/**
 * A statement part that reads from a source: a select or a join. Its expression is the condition
 * rows of the source must meet, its arguments the columns it gives.
 */
public abstract class ColumnRef extends Input {
    protected ColumnRef(ParentNode owner) {
        super(owner);
    }

    public DataSource getFrom() {
        return getSource();
    }

    public abstract SimpleExpression getExpression();

    public abstract ExpressionList getArguments();
}
