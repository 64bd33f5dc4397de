package DravoDor;

/**
 * Makes the pipeline that reads a source of a statement.
 */
public class NodeFactory {
    public Pipeline create(QueryStatement sql, Context context, DataSource source, JoinType join) {
        return new Pipeline(context, sql, source, join);
    }

    /** The plan of a statement part in a context, not yet bound. */
    public CompiledQuery build(ScopedContext context, NodeWrapper query, Object outer, Object parameters) {
        return new CompiledQuery(query);
    }

    /** Binds the plan: the condition of the part to the table the part reads (a Marker), if it reads a table. */
    public CompiledQuery compile(CompiledQuery plan) {
        Input statement = plan.getQuery().getStatement();
        if (statement instanceof ColumnRef && ((ColumnRef) statement).getExpression() != null
                && statement.getSource() != null && statement.getSource().getJoinHint() != null) {
            plan.getBindings().put(((ColumnRef) statement).getExpression(), new Marker(statement.getSource()));
        }
        return plan;
    }
}
