package DravoDor;

/**
 * One value of a row or key.
 */
public interface Cell {
    Object getValue();
}
