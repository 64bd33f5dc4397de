package DravoDor;

/**
 * An expression that holds a query.
 */
public interface SubqueryHolder {
    ColumnRef getQuery();
}
