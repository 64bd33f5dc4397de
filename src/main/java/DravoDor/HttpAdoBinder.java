package DravoDor;

/**
 * Binds a SELECT's LIMIT to the request as its Limit, so the reader stops once it has the rows:
 * only when the rows it reads are the rows the SELECT gives (no WHERE, GROUP BY or ORDER BY left to
 * the engine) and the request has no Limit of its own.
 */
public final class HttpAdoBinder {
    private HttpAdoBinder() {
    }

    public static void bind(PropertyBag request, ColumnFilterList criteria, QueryStatement statement) throws AuthException {
        if (!(statement instanceof SelectStatement)) {
            return;
        }
        SelectStatement select = (SelectStatement) statement;
        if (select.getLimit() >= 0 && select.getOffset() == null && select.getWhere() == null && select.getGroupBy().isEmpty()
                && select.getOrderBy().isEmpty() && StringUtils.isEmpty(request.getString("Limit"))) {
            request.setValue("Limit", String.valueOf(select.getLimit()));
        }
    }
}
