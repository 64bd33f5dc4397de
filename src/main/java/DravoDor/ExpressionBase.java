package DravoDor;

/**
 * A node of an evaluated expression, with the type of its value.
 */
public abstract class ExpressionBase extends SimpleExpression implements Operand {
    @Override
    public abstract Object evaluate(Row row, EngineResult source) throws Exception;

    public abstract ValueType getReturnType(Row row) throws Exception;

    @Override
    public boolean hasMore() throws Exception {
        return false;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public ResultSetBase getResult() {
        return null;
    }

    /** The node itself: a rewrite (Rewriter) changes a node's parts in place. */
    @Override
    public Object clone() {
        return this;
    }

    @Override
    protected void copyFrom(AbstractCommandBase cmdBase) {
    }
}
