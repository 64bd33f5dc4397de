package DravoDor;

/**
 * The row a cursor table gives when it has no source row: one RowStatus per column, compared under
 * the session's settings.
 */
public class DefaultRowSet extends RowValueKey implements RowSet {
    public DefaultRowSet(String tableName, Context session) {
        super(tableName, null, session);
    }
}
