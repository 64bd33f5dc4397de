package DravoDor;

/**
 * The procedure an EXEC runs, with its arguments.
 */
public interface Executable {
    String getName();

    /** The arguments of EXEC name [@a =] value, ... */
    ExpressionList getArguments();

    /** The values of EXEC name(value, ...). */
    ExpressionList getValues();
}
