package DravoDor;

/**
 * A select-list column that is a subquery.
 */
public class SubQuery extends SelectItem {
    public SubQuery(ExpressionBase expression, String name) {
        super(expression, name, true);
    }
}
