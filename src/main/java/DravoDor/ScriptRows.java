package DravoDor;

import java.util.Vector;

/**
 * Takes the rows of a script run for a request.
 */
public class ScriptRows implements PushCallback {
    private final Vector<Session2> rows = new Vector<Session2>();

    @Override
    public void onPush(SessionHolder holder, Session2 item) {
        this.rows.add(item);
    }

    public Vector<Session2> getRows() {
        return this.rows;
    }
}
