/*
 * Turns the binding's first list of data sources into a linked chain of pipelines, one per source,
 * runs it and keeps its head as the result. executeObject casts its value to Context and calls
 * execute, which ignores that value and builds everything from the path node. The statement held
 * in the node's context supplies the paging limits. Group execution returns null and preparation
 * does nothing.
 */
package DravoDor;

import java.util.List;

/**
 * An operator that builds a chain of pipelines from the binding's data sources and runs it.
 */
public class PipelineOperator extends OperatorBase {
    private Binding binding;

    /**
     * Access to the result of the operator, or null if not called
     */
    private Pipeline result;
    private NodeFactory nodeFactory;

    public Pipeline getResult() {
        return result;
    }

    PipelineOperator(Context settings, NodeFactory nodeFactory, Binding binding) {
        super(settings);
        this.nodeFactory = nodeFactory;
        this.binding = binding;
    }

    private Pipeline executeAndStore(PathNode<Context> node) throws Exception {
        try {
            // result is assigned before run, so getResult still returns the chain if run throws.
            result = buildChain(node);
            result.run(binding, 0, null);
            return result;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Applies the statement's offset and limit to the first pipeline of the chain.
     */
    private void applyPaging(Pipeline root, PathNode<Context> node) throws Exception {
        // An empty query offset gives 1; otherwise the offset comes from the statement. The limit
        // is always read from the statement.
        int offset = Validators.isEmpty(binding.getQuery().getOffset()) ?
                1 : getRowOffset(node);
        int limit = getRowLimit(node);
        SortSpec sort = binding.getQuery().getSortSpec();
        root.setPaging(offset, limit, sort.getOrderBy(), sort.getDirections());
    }

    protected Pipeline buildChain(PathNode<Context> node) throws Exception {
        // At least one source is required, because the first entry is read unconditionally.
        List<DataSource> sources = binding.getSources(0);
        DataSource ds = sources.get(0);
        JoinSpec jspec = ds.getJoinSpec();
        Pipeline root = createNode(node.getContext(), node.getValue(), ds, JoinType.NONE);
        Pipeline last = root;
        for (int i = 1; i < sources.size(); i++) {
            // Each later pipeline takes the join type of the source before it: for sources A, B,
            // C, B is joined with A's type and C with B's, while A itself uses NONE.
            JoinType type = jspec.getJoinType();
            ds = sources.get(i);
            Pipeline next = createNode(node.getContext(), node.getValue(), ds, type);
            last.setNext(next);
            last = next;
            jspec = ds.getJoinSpec();
        }
        applyPaging(root, node);
        return root;
    }

    protected int getRowOffset(PathNode<Context> node) {
        // The node's context must be a SqlStatement, or the cast throws ClassCastException.
        SqlStatement s = (SqlStatement) node.getContext();
        return s.getOffset();
    }

    protected int getRowLimit(PathNode<Context> node) {
        SqlStatement s = (SqlStatement) node.getContext();
        return s.getLimit();
    }

    private Pipeline createNode(QueryStatement sql, Context session, DataSource ds,
                                JoinType join) throws Exception {
        return nodeFactory.create(sql, session, ds, join);
    }

    protected Pipeline execute(PathNode<Context> node, Context value) throws Exception {
        return executeAndStore(node);
    }

    protected Pipeline executeGroup(GroupContext<Context> node, Context value) throws Exception {
        return null;
    }

    protected void prepare(Context node) {

    }

    @Override
    protected void prepareObject(Object value) {
        prepare((Context) value);
    }

    @Override
    protected Object executeObject(PathNode node, Object value) throws Exception {
        return execute(node, (Context) value);
    }

    @Override
    protected Object executeGroupObject(GroupContext node, Object value) throws Exception {
        return executeGroup(node, (Context) value);
    }
}
