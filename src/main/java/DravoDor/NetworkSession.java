package DravoDor;

/**
 * The network session of a connection.
 */
public interface NetworkSession {
}
