/*
 * Evaluates DAY by passing its single argument to a shared DateHelper; any other argument count
 * raises an error.
 */
package DravoDor;

public class DayFunction extends BaseFunction implements Function
{
    private static final DateHelper dateHelper;
    
    @Override
    public String evaluate(final String[] args) throws AuthException {
        if (args.length == 1) {
            return DayFunction.dateHelper.compute(args[0], new String[0]);
        }
        throw ErrorFactory.create("DAY", "You must set one parameter.", new Object[0]);
    }
    
    static {
        dateHelper = new DateHelper();
    }
}
