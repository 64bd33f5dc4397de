package DravoDor;

/**
 * A column a query filters on.
 */
public class FilterTerm extends Column2 {
    public FilterTerm(ExpressionBase expression, String name) {
        super(expression, name, false);
    }
}
