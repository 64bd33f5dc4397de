package DravoDor;

/**
 * The source a condition's values are carried to.
 */
public interface SourceNode {
}
