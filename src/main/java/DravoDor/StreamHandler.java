package DravoDor;

/**
 * Receives the rows of a call instead of its caller.
 */
public interface StreamHandler {
    void onRow(PropertyBag row) throws AuthException;
}
