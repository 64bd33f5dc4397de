package DravoDor;

import java.util.List;

/**
 * Window access to one row of a frame (LAST_VALUE and its kin): a subclass picks the row's index
 * from a cursor that has counted the frame's rows.
 */
public abstract class RowOffsetAccess {
    private final Session session;
    private final Column column;
    private final Context context;

    protected RowOffsetAccess(Session session, Column column, Context context) {
        this.session = session;
        this.column = column;
        this.context = context;
    }

    protected abstract long computeLastIndex(Cursor cursor);

    /** The value of the argument on the row picked from the frame, or NULL for an empty frame. */
    public Object evaluate(List<Row> frame, ExpressionBase argument) throws Exception {
        Cursor cursor = new Cursor(null) {
            @Override
            protected void initialize() {
            }

            @Override
            protected Cursor copy() {
                return this;
            }
        };
        cursor.setup();
        for (Row row : frame) {
            cursor.add(row, null);
        }
        long index = computeLastIndex(cursor);
        return index < 0 || index >= frame.size() ? null : argument.evaluate(frame.get((int) index), null);
    }
}
