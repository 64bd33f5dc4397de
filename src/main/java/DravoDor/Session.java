package DravoDor;

/**
 * A session of the connection's server.
 */
public interface Session {
}
