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

    /** The name of the table it reads, or null. */
    public String getName() {
        return getSource() == null ? null : getSource().getTableName();
    }

    public DataSource getDataSource() {
        return getSource();
    }

    /** The values it gives a row: its arguments. */
    public ExpressionList getValues() {
        return getArguments();
    }

    public abstract SimpleExpression getExpression();

    public abstract ExpressionList getArguments();
}
