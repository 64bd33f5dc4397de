/*
 * Holds an EXEC call's procedure name and its values by position; getArguments and getValues
 * return the same list, since no parameter names are given.
 */
package DravoDor;

/**
 * EXEC name(value, ...): values by position.
 */
public class CallExpression implements Executable {
    private final String name;
    private final ExpressionList<ExpressionBase> values;

    public CallExpression(String name, ExpressionList<ExpressionBase> values) {
        this.name = name;
        this.values = values;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public ExpressionList getArguments() {
        return this.values;
    }

    @Override
    public ExpressionList getValues() {
        return this.values;
    }
}
