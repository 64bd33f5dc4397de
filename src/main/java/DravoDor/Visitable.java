package DravoDor;

/**
 * A script statement: the runtime visits it to run it.
 */
public interface Visitable {
    void accept(SessionHolder visitor) throws AdoException;
}
