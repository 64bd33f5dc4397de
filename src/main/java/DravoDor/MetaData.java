package DravoDor;

/**
 * The metadata of the connection's server.
 */
public interface MetaData {
}
