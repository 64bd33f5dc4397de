package DravoDor;

/**
 * The mapping of source types to SQL types.
 */
public interface TypeMap {
}
