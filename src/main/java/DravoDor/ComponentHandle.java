package DravoDor;

/**
 * The component handle that ResultHandler.handle is given.
 */
public interface ComponentHandle {
}
