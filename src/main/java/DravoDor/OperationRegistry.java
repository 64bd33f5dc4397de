package DravoDor;

import java.util.HashMap;
import java.util.Map;

/**
 * The operations and the formatters scripts reach by name, ignoring case.
 */
public class OperationRegistry {
    private final Map<String, Authenticator> operations = new HashMap<String, Authenticator>();
    private final Map<String, Function> formatters = new HashMap<String, Function>();

    public void register(Authenticator operation) {
        this.operations.put(operation.getName().toLowerCase(), operation);
    }

    public void register(String name, Function formatter) {
        this.formatters.put(name.toLowerCase(), formatter);
    }

    public Authenticator getOperation(String name) {
        return this.operations.get(name.toLowerCase());
    }

    public Function getFormatter(String name) {
        return this.formatters.get(name.toLowerCase());
    }
}
