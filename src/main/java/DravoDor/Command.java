package DravoDor;

/**
 * A node of a parsed query: whether it is active, its result, and a copy of it.
 */
public interface Command extends Cloneable {
    boolean isActive();

    ResultSetBase getResult();

    Object clone();
}
