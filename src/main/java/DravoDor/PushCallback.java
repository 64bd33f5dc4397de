package DravoDor;

/**
 * Receives the rows an operation or script pushes.
 */
public interface PushCallback {
    void onPush(SessionHolder holder, Session2 item) throws AuthException;
}
