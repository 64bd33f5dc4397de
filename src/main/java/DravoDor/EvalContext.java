package DravoDor;

/**
 * What a function evaluates in: the connection's settings, the function catalog, and the type of
 * the column its result goes to (null when none).
 */
public class EvalContext {
    private final PropertyBag settings;
    private final FunctionCatalog functions;
    private ValueType columnType;
    private ColumnList parameters;
    private Context engine;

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

    /** The value of the statement's parameter of the name (without @), ignoring case. */
    public Object getParameter(String name) {
        for (int i = 0; this.parameters != null && i < this.parameters.size(); i++) {
            String n = this.parameters.get(i).getName();
            if (n != null && n.replaceFirst("^@", "").equalsIgnoreCase(name)) {
                return this.parameters.get(i).getValue();
            }
        }
        throw ErrorFactory.create(ErrorCategory.SQL, "No value is given for the parameter @{0}.", name);
    }

    public void setParameters(ColumnList parameters) {
        this.parameters = parameters;
    }

    public ValueType getColumnType() {
        return this.columnType;
    }

    public void setColumnType(ValueType columnType) {
        this.columnType = columnType;
    }

    /** The engine run the expression is part of, for its subqueries. */
    public Context getEngine() {
        return this.engine;
    }

    public void setEngine(Context engine) {
        this.engine = engine;
    }
}
