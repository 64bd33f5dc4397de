package DravoDor;

/**
 * What the connection's server says of itself.
 */
public interface ServerInfo {
}
