package DravoDor;

/**
 * A SQL function as the catalog knows it: its name, its type, and the call that checks and evaluates it.
 */
public interface FunctionDefinition {
    String getName();

    /** The java.sql.Types code of its result, -99 when it depends on the arguments. */
    int getType();

    Object call(EvalContext context, Object[] args) throws Exception;
}
