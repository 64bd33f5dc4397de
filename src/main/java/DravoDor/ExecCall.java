/*
 * Carries the procedure name and the arguments of the EXEC name [@a =] value form. getArguments
 * and getValues return the same list, whose entries keep each argument's name, or null for one
 * given by position.
 */
package DravoDor;

/**
 * EXEC name [@a =] value, ...: arguments named or by position.
 */
public class ExecCall implements Executable {
    private final String name;
    private final ExpressionList<ArgumentExpression> arguments;

    public ExecCall(String name, ExpressionList<ArgumentExpression> arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public ExpressionList getArguments() {
        return this.arguments;
    }

    @Override
    public ExpressionList getValues() {
        return this.arguments;
    }
}
