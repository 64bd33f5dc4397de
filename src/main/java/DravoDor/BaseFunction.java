package DravoDor;

/**
 * The base of formatters that may instead generate a value from a name and parameters: called with
 * no values, such a formatter generates.
 */
public abstract class BaseFunction implements Function {
    @Override
    public String evaluate(String[] values, String[] params) throws AuthException {
        return values.length == 0 ? generate(null, params) : Function.super.evaluate(values, params);
    }

    /** A value made from the name and the parameters. */
    public String generate(String name, String[] parameters) throws AuthException {
        throw ErrorFactory.create(StringUtils.getClassName(this), "The formatter needs a value.");
    }
}
