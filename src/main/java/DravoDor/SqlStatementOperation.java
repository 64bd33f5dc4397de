package DravoDor;

/**
 * sqlExecute: runs the SQL of its sql input (else the request's statement) on the connection's
 * engine and pushes its rows, each value as text under the column's lower-case label, or for a
 * statement that changes data one row with @affectedrows.
 */
public class SqlStatementOperation extends AbstractStatementExecutor {
    @Override
    public String getName() {
        return "sqlExecute";
    }

    @Override
    protected void prepare() throws AuthException {
        String sql = this.request.getString("sql");
        if (!StringUtils.isEmpty(sql)) {
            this.query = NodeWrapper.parse(sql);
        }
        if (this.query == null) {
            throw ErrorFactory.create(ErrorCategory.CORE, "The sql input is required.");
        }
    }

    @Override
    protected void processResult(EngineResult ce) throws Exception {
        if (ce != null && ce.getUpdateCount() >= 0) {
            processUpdateCount(ce);
        } else {
            fillRows(ce);
        }
    }
}
