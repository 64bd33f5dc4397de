package DravoDor;

/**
 * The state a connection is in.
 */
public interface ConnectionState {
}
