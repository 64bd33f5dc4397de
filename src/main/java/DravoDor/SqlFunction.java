package DravoDor;

/**
 * A SQL function registered in a catalog. Its call checks the number of arguments and gives NULL
 * when any argument is NULL, before it evaluates.
 */
public abstract class SqlFunction extends FunctionBase {
    protected final FunctionCatalog catalog;

    protected SqlFunction(FunctionCatalog catalog, String name, int type, int minArgs, int maxArgs) {
        super(name, type, minArgs, maxArgs);
        this.catalog = catalog;
    }

    @Override
    public Object call(EvalContext context, Object[] args) throws Exception {
        checkArgs(args);
        for (Object arg : args) {
            if (isNull(arg)) {
                return null;
            }
        }
        return evaluate(context, args);
    }
}
