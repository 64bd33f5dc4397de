package DravoDor;

/**
 * A formatter of script values. Called as name(args) it gets its arguments; applied as
 * [value | name(params)] it gets the values and its parameters, by default as the arguments
 * params followed by values.
 */
public interface Function {
    default String evaluate(String[] args) throws AuthException {
        return evaluate(new String[0], args);
    }

    default String evaluate(String[] values, String[] params) throws AuthException {
        if (values.length == 0) {
            throw ErrorFactory.create(StringUtils.getClassName(this), "The formatter needs a value.");
        }
        String[] args = new String[params.length + values.length];
        System.arraycopy(params, 0, args, 0, params.length);
        System.arraycopy(values, 0, args, params.length, values.length);
        return evaluate(args);
    }
}
