package DravoDor;

/**
 * The result of a node that gives nothing.
 */
public class NodeResult extends ResultSetBase {
    private static final NodeResult EMPTY = new NodeResult();

    public static NodeResult empty() {
        return EMPTY;
    }
}
