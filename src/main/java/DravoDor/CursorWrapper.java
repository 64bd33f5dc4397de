package DravoDor;

/**
 * The state-store entry of a paged JSON table read: its cursor.
 */
public class CursorWrapper extends IteratorState {
    public CursorWrapper(RowCursor cursor) {
        this.iterator = cursor;
    }
}
