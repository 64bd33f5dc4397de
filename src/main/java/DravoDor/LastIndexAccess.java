/*
 * Row offset access whose last index is the cursor's count minus one, so -1 when the cursor is
 * empty.
 */
package DravoDor;

public class LastIndexAccess extends RowOffsetAccess {
  public LastIndexAccess(Session session, Column column, Context context) {
    super(session, column, context);
  }

  @Override
  protected long computeLastIndex(Cursor cursor) {
    return cursor.getCount() - 1L;
  }
}
