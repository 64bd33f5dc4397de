package DravoDor;

/**
 * How a source joins the one before it.
 */
public enum JoinType {
    NONE, INNER, LEFT
}
