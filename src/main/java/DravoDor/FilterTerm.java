package DravoDor;

/**
 * A column a query filters on.
 */
public class FilterTerm extends SelectItem {
    public FilterTerm(ExpressionBase expression, String name) {
        super(expression, name, false);
    }
}
