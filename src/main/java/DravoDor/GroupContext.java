package DravoDor;

/**
 * A node of a plan tree: it knows its parent and takes a visitor.
 */
public abstract class GroupContext<P> {
    public abstract GroupContext<P> getParent();

    public abstract <R> void accept(Visitor<R, P> visitor) throws Exception;
}
