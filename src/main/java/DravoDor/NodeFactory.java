package DravoDor;

/**
 * Makes the pipeline that reads a source of a statement.
 */
public class NodeFactory {
    public Pipeline create(QueryStatement sql, Context context, DataSource source, JoinType join) {
        return new Pipeline(context, sql, source, join);
    }
}
