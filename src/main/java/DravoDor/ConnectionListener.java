package DravoDor;

/**
 * Told of the connection's events.
 */
public interface ConnectionListener {
}
