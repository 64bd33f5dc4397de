package DravoDor;

/**
 * A prepared statement of the engine.
 */
public class BaseContext {
    private final ParseOptions options;

    public BaseContext(ParseOptions options) {
        this.options = options;
    }

    public ParseOptions getOptions() {
        return this.options;
    }

    public void close() throws Exception {
    }
}
