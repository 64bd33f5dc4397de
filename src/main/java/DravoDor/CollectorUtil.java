package DravoDor;

/**
 * Collects the sources of a select.
 */
public final class CollectorUtil {
    private CollectorUtil() {
    }

    /** The sources of the select's FROM and its joins that the rule takes, in order. */
    public static ExpressionList collect(SelectStatement select, FilterRule rule) {
        ExpressionList<DataSource> sources = new ExpressionList<DataSource>();
        for (DataSource s = select.getFrom(); s != null; s = s.hasJoin() ? s.getJoin().getSource() : null) {
            if (rule.accept(s)) {
                sources.add(s);
            }
        }
        return sources;
    }
}
