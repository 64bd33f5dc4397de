package DravoDor;

/**
 * The catalog's entry for one function: calls its definition.
 */
public class FunctionHandler {
    private final FunctionDefinition function;

    public FunctionHandler(FunctionDefinition function) {
        this.function = function;
    }

    /** The java.sql.Types code of its result, -99 when it depends on the arguments. */
    public int getType() {
        return this.function.getType();
    }

    public Object call(EvalContext context, Object[] args) throws Exception {
        return this.function.call(context, args);
    }
}
