package DravoDor;

/**
 * Takes the result rows of the profile operation.
 */
public interface ProfileSource {
    void handleResult(SessionHolder holder, Session2 results) throws AuthException;
}
