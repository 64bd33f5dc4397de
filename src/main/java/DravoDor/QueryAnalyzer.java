package DravoDor;

import java.util.regex.Pattern;

/**
 * Reads from a query's text which parts of it could be sent as transformations: aggregate
 * expressions, a selection (WHERE) and grouping.
 */
public final class QueryAnalyzer {
    private static final Pattern AGGREGATE = Pattern.compile("\\b(count|sum|avg|min|max)\\s*\\(", Pattern.CASE_INSENSITIVE);
    private static final Pattern WHERE = Pattern.compile("\\bwhere\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern GROUP_BY = Pattern.compile("\\bgroup\\s+by\\b", Pattern.CASE_INSENSITIVE);

    private QueryAnalyzer() {
    }

    /** Whether the query computes aggregate expressions. */
    public static boolean checkExpression(String sql) {
        return sql != null && AGGREGATE.matcher(sql).find();
    }

    /** Whether the query selects rows by a condition. */
    public static boolean checkSelection(String sql) {
        return sql != null && WHERE.matcher(sql).find();
    }

    /** Whether the query groups rows. */
    public static boolean checkTransformation(String sql) {
        return sql != null && (GROUP_BY.matcher(sql).find() || checkExpression(sql));
    }
}
