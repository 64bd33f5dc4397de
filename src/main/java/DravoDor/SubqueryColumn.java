package DravoDor;

/**
 * A select-list item whose expression is a subquery.
 */
public class SubqueryColumn extends Column2 {
    public SubqueryColumn(SubqueryExpression expression, String name, boolean named) {
        super(expression, name, named);
    }
}
