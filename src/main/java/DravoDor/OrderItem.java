package DravoDor;

/**
 * An ORDER BY item: the expression, its direction (1 ascending, -1 descending), where NULL sorts
 * (TRUE first, FALSE last, null by default) and a limit (-1 none).
 */
public class OrderItem {
    private final AbstractCommandBase expression;
    private final int direction;
    private final Boolean nulls;
    private final int limit;

    public OrderItem(AbstractCommandBase expression, int direction, Boolean nulls, int limit) {
        this.expression = expression;
        this.direction = direction;
        this.nulls = nulls;
        this.limit = limit;
    }

    public AbstractCommandBase getExpression() {
        return this.expression;
    }

    public int getDirection() {
        return this.direction;
    }

    public Boolean getNulls() {
        return this.nulls;
    }

    public int getLimit() {
        return this.limit;
    }
}
