package DravoDor;

/**
 * Sees the requests of a connection context; the context only holds it.
 */
public interface ConnectionInterceptor {
}
