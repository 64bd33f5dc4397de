package DravoDor;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The operations and the formatters scripts reach by name, ignoring case.
 */
public class OperationRegistry {
    private final Map<String, Authenticator> operations = new HashMap<String, Authenticator>();
    private final Map<String, Function> formatters = new HashMap<String, Function>();
    private final Map<String, Supplier<Authenticator>> factories = new HashMap<String, Supplier<Authenticator>>();

    public void register(Authenticator operation) {
        this.operations.put(operation.getName().toLowerCase(), operation);
    }

    /** An operation that keeps state through its run: each lookup gives a new one. */
    public void register(Supplier<Authenticator> factory) {
        this.factories.put(factory.get().getName().toLowerCase(), factory);
    }

    public void register(String name, Function formatter) {
        this.formatters.put(name.toLowerCase(), formatter);
    }

    public Authenticator getOperation(String name) {
        Supplier<Authenticator> factory = this.factories.get(name.toLowerCase());
        return factory != null ? factory.get() : this.operations.get(name.toLowerCase());
    }

    public Function getFormatter(String name) {
        return this.formatters.get(name.toLowerCase());
    }
}
