package DravoDor;

/**
 * A named statement of the connection.
 */
public interface Statement {
}
