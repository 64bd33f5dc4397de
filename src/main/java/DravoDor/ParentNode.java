package DravoDor;

/**
 * The node a parsed statement belongs to: the enclosing statement, or none.
 */
public interface ParentNode {
}
