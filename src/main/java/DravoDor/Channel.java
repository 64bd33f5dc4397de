package DravoDor;

/**
 * A channel to the connection's server.
 */
public interface Channel {
}
