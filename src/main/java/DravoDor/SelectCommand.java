/*
 * Runs the statement's query through the connection's metadata provider and copies up to limit
 * rows into memory. It builds a result from those rows and closes the provider's result whether or
 * not copying succeeds.
 */
package DravoDor;

import java.util.Vector;

/**
 * A SELECT run by the connection's source (its metadata provider), giving at most limit rows.
 */
public class SelectCommand extends QueryCommandBase {
    /**
     * A negative value means no limit, and zero gives no rows.
     */
    private int limit = -1;

    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public EngineResult execute() throws Exception {
        EngineResult rows = this.connection.getProvider().execute(
                new ContextWrapper(this.connection, new ParseOptions(this.statement.getQuery(), 1)), this.parameters, 0);
        try {
            Vector<Vector<Object>> data = new Vector<Vector<Object>>();
            // The limit is tested before next(), so no row past the limit is fetched from the
            // provider.
            while ((this.limit < 0 || data.size() < this.limit) && rows.next()) {
                Vector<Object> row = new Vector<Object>();
                for (int i = 0; i < rows.getColumnCount(); i++) {
                    row.add(rows.getValue(i));
                }
                data.add(row);
            }
            return new ResultFactory(this.connection, null).setData(rows.getColumns(), data).build();
        } finally {
            rows.close();
        }
    }
}
