package DravoDor;

/**
 * The base of the SQL functions: name, java.sql.Types result type (-99 when it depends on the
 * arguments) and the allowed number of arguments.
 */
public abstract class FunctionBase implements FunctionDefinition {
    protected final ValueConverter converter = new ValueConverter();
    private final String name;
    private final int type;
    private final int minArgs;
    private final int maxArgs;

    protected FunctionBase(String name, int type, int minArgs, int maxArgs) {
        this.name = name;
        this.type = type;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
    }

    public abstract Object evaluate(EvalContext context, Object[] args) throws Exception;

    @Override
    public Object call(EvalContext context, Object[] args) throws Exception {
        return evaluate(context, args);
    }

    @Override
    public String getName() {
        return this.name;
    }

    public int getType() {
        return this.type;
    }

    /** Whether its result is handed on as it is, without conversion to the column type. */
    public boolean isWrapped() {
        return false;
    }

    /** The function's error when the number of arguments is not allowed. */
    protected void checkArgs(Object[] args) {
        if (args.length < this.minArgs || args.length > this.maxArgs) {
            throw ErrorFactory.create(this.name, "The function {0} takes {1} to {2} arguments, but {3} were given.",
                    this.name, this.minArgs, this.maxArgs, args.length);
        }
    }

    protected boolean isNull(Object value) {
        return value == null;
    }

    protected Object toResult(double value) {
        return value;
    }

    /** The option read as the connection property of its name. */
    protected boolean getOption(PropertyBag settings, EvalOption option, boolean defaultValue) {
        return settings == null ? defaultValue : StringUtils.toBoolean(settings.getString(option.name()), defaultValue);
    }
}
