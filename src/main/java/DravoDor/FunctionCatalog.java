/*
 * Holds SQL functions in a map keyed by upper-cased name. The map is filled with a fixed set when
 * constructed and can be extended through register. get looks names up without regard to case and
 * raises an SQL error for unknown ones.
 */
package DravoDor;

import java.util.HashMap;
import java.util.Map;

/**
 * The SQL functions by name, ignoring case.
 */
public class FunctionCatalog {
    private final Map<String, FunctionHandler> functions = new HashMap<String, FunctionHandler>();

    public FunctionCatalog() {
        register(new Atan2Function());
        register(new CharFunction());
        register(new CharLengthFunction());
        register(new CotFunction());
        register(new CurrentDateFunction());
        register(new CurrentTimeFunction());
        register(new ExpFunction());
        register(new ExpressionFunction());
        // This function is handed the catalog itself.
        register(new SubstringIndexFunction(this));
    }

    public void register(FunctionDefinition function) {
        // A later function with the same name, in any case, replaces the earlier one.
        this.functions.put(function.getName().toUpperCase(), new FunctionWrapper(function));
    }

    /** The named function, or the error that there is none. */
    public FunctionHandler get(String name) {
        FunctionHandler f = this.functions.get(name.toUpperCase());
        if (f == null) {
            throw ErrorFactory.create(ErrorCategory.SQL, "Unknown function {0}.", name);
        }
        return f;
    }
}
