package DravoDor;

/**
 * Told of each operation request of a script run and of its end.
 */
public interface RequestHandler {
    void onRequest(SessionHolder holder, Session2 session) throws AuthException;

    void onComplete(SessionHolder holder) throws AuthException;
}
