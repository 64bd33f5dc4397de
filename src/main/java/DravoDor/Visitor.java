package DravoDor;

/**
 * Visits the path nodes of a plan with their values.
 */
public interface Visitor<R, P> {
    R accept(PathNode<P> node, P value) throws Exception;
}
