package DravoDor;

/**
 * The plan node of a select: its source and the joined sources are read at its level by its operator.
 */
class SelectNode extends PathNode<Context> {
    private final PipelineOperator operator;

    SelectNode(Context context, SelectStatement select, PipelineOperator operator) {
        super(context, select, null);
        this.operator = operator;
    }

    @Override
    protected void executeLevel(int depth, Binding binding) throws Exception {
        this.operator.executeObject(this, getValue());
    }
}
