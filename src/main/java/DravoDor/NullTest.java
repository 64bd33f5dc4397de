/*
 * Tests whether an expression evaluates to null, optionally negated, typed as boolean.
 */
package DravoDor;

/**
 * value IS [NOT] NULL.
 */
public class NullTest extends ExpressionBase {
    private final ExpressionBase value;
    private final boolean not;

    public NullTest(ExpressionBase value, boolean not) {
        this.value = value;
        this.not = not;
    }

    @Override
    public Object evaluate(Row row, EngineResult source) throws Exception {
        // A null value gives true, or false when not is set.
        return (this.value.evaluate(row, source) == null) != this.not;
    }

    @Override
    public ValueType getReturnType(Row row) {
        return ValueType.BOOLEAN;
    }
}
