package DravoDor;

/**
 * What a function evaluates in: the connection's settings, the function catalog, and the type of
 * the column its result goes to (null when none).
 */
public class EvalContext {
    private final PropertyBag settings;
    private final FunctionCatalog functions;
    private ValueType columnType;

    public EvalContext(PropertyBag settings, FunctionCatalog functions) {
        this.settings = settings;
        this.functions = functions;
    }

    public PropertyBag getSettings() {
        return this.settings;
    }

    public FunctionCatalog getFunctions() {
        return this.functions;
    }

    public ValueType getColumnType() {
        return this.columnType;
    }

    public void setColumnType(ValueType columnType) {
        this.columnType = columnType;
    }
}
