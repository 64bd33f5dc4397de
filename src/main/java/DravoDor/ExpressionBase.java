package DravoDor;

/**
 * A node of an evaluated expression, with the type of its value.
 */
public abstract class ExpressionBase implements Operand {
    @Override
    public abstract Object evaluate(Row row, ConnectionContext2 source) throws Exception;

    public abstract ValueType getReturnType(Row row) throws Exception;

    @Override
    public boolean hasMore() throws Exception {
        return false;
    }
}
