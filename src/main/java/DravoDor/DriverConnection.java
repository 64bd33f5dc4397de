package DravoDor;

/**
 * The driver's connection as the engine sees it: the connection properties, the SQL functions and
 * the local SQL engine.
 */
public class DriverConnection implements RequestContext {
    private final PropertyBag settings;
    private final FunctionCatalog functions = new FunctionCatalog();
    private final StatementEngine engine = new StatementEngine(this);

    public DriverConnection(PropertyBag settings) {
        this.settings = settings;
    }

    @Override
    public String getProperty(String name) {
        return this.settings.getString(name);
    }

    public PropertyBag getSettings() {
        return this.settings;
    }

    public FunctionCatalog getFunctions() {
        return this.functions;
    }

    @Override
    public StatementEngine getEngine(boolean create) {
        return this.engine;
    }
}
