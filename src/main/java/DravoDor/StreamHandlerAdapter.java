package DravoDor;

/**
 * Hands the rows of a call to a StreamHandler; with none, the rows go to the caller's output.
 */
public class StreamHandlerAdapter implements PushCallback {
    private final StreamHandler target;

    public StreamHandlerAdapter(StreamHandler target) {
        this.target = target;
    }

    public boolean isEmpty() {
        return this.target == null;
    }

    @Override
    public void onPush(SessionHolder holder, Session2 item) throws AuthException {
        this.target.onRow(new QueryRunner(item));
    }
}
