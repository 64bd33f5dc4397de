package DravoDor;

/**
 * Told of the transfers of a connection context; the context only holds it.
 */
public interface ConnectionListener {
}
