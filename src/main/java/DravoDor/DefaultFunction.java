package DravoDor;

/**
 * The length of a value that is not text: bytes count as such, any other value by its text.
 */
public class DefaultFunction extends FunctionBase {
    public DefaultFunction() {
        super("LENGTH", 4, 1, 1);
    }

    @Override
    public Object evaluate(EvalContext context, Object[] args) throws Exception {
        checkArgs(args);
        if (isNull(args[0])) {
            return null;
        }
        return args[0] instanceof byte[] ? ((byte[]) args[0]).length : converter.toText(args[0]).length();
    }
}
