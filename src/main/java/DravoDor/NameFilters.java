package DravoDor;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The WHERE and LIKE of SHOW statements over the names they list. A column the row lacks reads as
 * the listed name.
 */
public final class NameFilters {
    private NameFilters() {
    }

    /** Adds to out the names that satisfy where (all of them when where is null). */
    public static void collectNames(String[] names, SimpleExpression where, Vector<String> out) throws AuthException {
        for (String name : names) {
            if (where == null || test(where, new ResultRow(), name)) {
                out.add(name);
            }
        }
    }

    /** Whether value matches the LIKE pattern: % any text, _ one character, ignoring case. */
    public static boolean matchesPattern(String likePattern, String value) throws Exception {
        return Boolean.TRUE.equals(new LikeExpression(new ColumnDef(TypedValue.of(value)),
                new ColumnDef(TypedValue.of(likePattern)), false).evaluate(new Row(new EvalContext(null, null)), null));
    }

    /** Whether the row satisfies where (true when where is null); key is the listed name's key. */
    public static boolean matchesRow(SimpleExpression where, PropertyBag row, String key) throws AuthException {
        return where == null || test(where, row, row.getString(key));
    }

    private static boolean test(SimpleExpression where, PropertyBag row, String name) {
        final List<String> referenced = new ArrayList<String>();
        Rewriter.rewrite(where, null, new RewriteRule() {
            @Override
            public boolean matches(AbstractCommandBase node, AbstractCommandBase parent) {
                if (node instanceof ColumnExpr) {
                    referenced.add(((ColumnExpr) node).getName());
                }
                return false;
            }

            @Override
            public AbstractCommandBase rewrite(AbstractCommandBase node, AbstractCommandBase parent) {
                return node;
            }
        });
        List<Column> columns = new ArrayList<Column>();
        List<Object> values = new ArrayList<Object>();
        for (String k : row.getKeys()) {
            columns.add(new Column(k, java.sql.Types.VARCHAR));
            values.add(row.getString(k));
        }
        for (String r : referenced) {
            columns.add(new Column(r, java.sql.Types.VARCHAR));
            values.add(name);
        }
        Row evaluated = new Row(columns.toArray(new Column[0]), values.toArray(), new EvalContext(null, new FunctionCatalog()));
        try {
            Object result = ((ExpressionBase) where).evaluate(evaluated, null);
            return result != null && evaluated.getConverter().toBoolean(result, false);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw ErrorFactory.wrap(e);
        }
    }
}
