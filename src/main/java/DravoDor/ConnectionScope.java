package DravoDor;

/**
 * The connection a cached read runs on.
 */
public interface ConnectionScope {
}
