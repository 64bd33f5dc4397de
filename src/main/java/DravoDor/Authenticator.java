package DravoDor;

/**
 * An operation: scripts call it by the name it gives, and it works on the request it is handed.
 */
public interface Authenticator {
    String getName();

    void execute(Request request) throws AuthException;
}
