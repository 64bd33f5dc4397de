package DravoDor;

/**
 * A select-list item whose expression is a subquery.
 */
public class SubqueryColumn extends SelectItem {
    public SubqueryColumn(SubqueryExpression expression, String name, boolean named) {
        super(expression, name, named);
    }
}
