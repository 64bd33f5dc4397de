package DravoDor;

/**
 * What a query runs in beyond its connection.
 */
public interface Environment {
}
