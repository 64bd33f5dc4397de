package DravoDor;

/**
 * Base of ConnectionOptions; the connection's socket options are declared there.
 */
public interface BaseConnectionOptions {
}
