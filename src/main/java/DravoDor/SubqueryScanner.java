/*
 * Hands each select nested directly in a select to a SubqueryResolver, each with a fresh scope.
 * scan walks the FROM chain through its joins, then the select list, then a WHERE that is an IN
 * with a subquery. A nested select that fails to resolve adds its exception to the shared error
 * list instead of stopping the scan.
 */
package DravoDor;

import java.util.List;

/**
 * Resolves the selects nested in a select: its derived tables and the subqueries of its select list
 * and WHERE. Their errors are collected.
 */
public class SubqueryScanner {
    private final SubqueryResolver resolver;
    private final List<Exception> errors;
    private final ResolveContext metaSource;

    public SubqueryScanner(SubqueryResolver resolver, List<Exception> errors, ResolveContext metaSource, ScopeContext scope) {
        this.resolver = resolver;
        this.errors = errors;
        this.metaSource = metaSource;
    }

    public void scan(SelectStatement select) {
        for (DataSource s = select.getFrom(); s != null; s = s.hasJoin() ? s.getJoin().getSource() : null) {
            if (s.isSubquery()) {
                visit((SelectStatement) s.getSubquery());
            }
        }
        for (Object item : select.getSelectList()) {
            if (item instanceof SubqueryColumn) {
                visit((SelectStatement) ((SubqueryHolder) ((SelectItem) item).getExpression()).getQuery());
            }
        }
        // Only a WHERE that is itself an IN expression is checked here.
        if (select.getWhere() instanceof InExpression && ((InExpression) select.getWhere()).getSubquery() != null) {
            visit(((InExpression) select.getWhere()).getSubquery());
        }
    }

    private void visit(SelectStatement inner) {
        try {
            this.resolver.visit(inner, this.metaSource, ScopeContext.create(inner));
        } catch (Exception e) {
            this.errors.add(e);
        }
    }
}
