package DravoDor;

/**
 * What of a SELECT the driver works out itself rather than the source: expressions in its select
 * list, a WHERE condition, or grouping and ordering. Text that is no SELECT has none.
 */
public final class QueryAnalyzer {
    private QueryAnalyzer() {
    }

    private static SelectStatement select(String sql) {
        try {
            Input statement = NodeWrapper.parse(sql).getStatement();
            return statement instanceof SelectStatement ? (SelectStatement) statement : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Whether the select list holds more than column names. */
    public static boolean checkExpression(String sql) {
        SelectStatement select = select(sql);
        if (select == null || select.isSelectAll() || select.getSelectList() == null) {
            return false;
        }
        for (Object item : select.getSelectList()) {
            Object e = item instanceof SelectItem ? ((SelectItem) item).getExpression() : item;
            if (!(e instanceof ColumnExpr)) {
                return true;
            }
        }
        return false;
    }

    /** Whether it has a WHERE condition. */
    public static boolean checkSelection(String sql) {
        SelectStatement select = select(sql);
        return select != null && select.getWhere() != null;
    }

    /** Whether it groups or orders its rows. */
    public static boolean checkTransformation(String sql) {
        SelectStatement select = select(sql);
        return select != null && (select.getGroupBy() != null && select.getGroupBy().size() > 0 || select.getOrderBy() != null && select.getOrderBy().size() > 0);
    }
}
