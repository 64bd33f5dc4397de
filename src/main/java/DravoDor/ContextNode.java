package DravoDor;

/**
 * A plan node under a parent; a visitor it takes visits it.
 */
public abstract class ContextNode<P> extends GroupContext<P> {
    private final GroupContext<P> parent;

    protected ContextNode(GroupContext<P> parent) {
        this.parent = parent;
    }

    @Override
    public GroupContext<P> getParent() {
        return this.parent;
    }

    @Override
    public <R> void accept(Visitor<R, P> visitor) throws Exception {
        visit(visitor);
    }

    protected abstract <R> void visit(Visitor<R, P> visitor) throws Exception;
}
