package DravoDor;

/**
 * The ORDER BY of a query: its items and their directions.
 */
public class SortSpec {
    private final ExpressionList<OrderItem> orderBy;

    public SortSpec(ExpressionList<OrderItem> orderBy) {
        this.orderBy = orderBy;
    }

    public ExpressionList<OrderItem> getOrderBy() {
        return this.orderBy;
    }

    /** 1 ascending, -1 descending, one an item. */
    public int[] getDirections() {
        int[] directions = new int[this.orderBy.size()];
        for (int i = 0; i < directions.length; i++) {
            directions[i] = this.orderBy.get(i).getDirection();
        }
        return directions;
    }
}
