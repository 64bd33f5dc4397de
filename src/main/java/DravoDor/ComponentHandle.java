package DravoDor;

/**
 * The component handle that ResultHandler.handle is given. No code here shows its members, so it
 * declares none.
 */
public interface ComponentHandle {
}
