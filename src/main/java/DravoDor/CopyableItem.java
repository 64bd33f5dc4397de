package DravoDor;

/**
 * An item that makes a copy of itself.
 */
public interface CopyableItem extends Cloneable {
    Object clone();
}
