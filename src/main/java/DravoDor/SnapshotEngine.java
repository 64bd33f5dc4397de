package DravoDor;

import java.util.Vector;

/**
 * Runs queries on a snapshot: the first execute of a prepared query takes its rows; each execute
 * reads the kept rows, whatever the source holds by then.
 */
public class SnapshotEngine {
    private final DriverConnection connection;

    public SnapshotEngine(DriverConnection connection, PropertyBag settings) {
        this.connection = connection;
    }

    public BaseContext prepare(ParseOptions options) throws Exception {
        return new Snapshot(options, this.connection);
    }

    public EngineResult execute(BaseContext context, ColumnList parameters, int fetchSize) throws Exception {
        Snapshot snapshot = (Snapshot) context;
        snapshot.take(parameters);
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        for (Vector<Object> r : snapshot.rows) {
            rows.add(new Vector<Object>(r));
        }
        return new ResultFactory(this.connection, context.getOptions()).setData(snapshot.columns, rows).build();
    }

    /** The query run to take a snapshot: it reads the source itself. */
    static final class Taking extends BaseContext {
        Taking(ParseOptions options) {
            super(options);
        }
    }

    /** The prepared query and, once taken, its rows. */
    private static final class Snapshot extends BaseContext {
        private final DriverConnection connection;
        private Column[] columns;
        private Vector<Vector<Object>> rows;

        Snapshot(ParseOptions options, DriverConnection connection) {
            super(options);
            this.connection = connection;
        }

        void take(ColumnList parameters) throws Exception {
            if (this.rows != null) {
                return;
            }
            StatementEngine engine = this.connection.getEngine(false);
            EngineResult source = engine.execute(new Taking(getOptions()), parameters, 0);
            try {
                this.columns = source.getColumns();
                this.rows = new Vector<Vector<Object>>();
                while (source.next()) {
                    Vector<Object> r = new Vector<Object>();
                    for (int i = 0; i < this.columns.length; i++) {
                        r.add(source.getValue(i));
                    }
                    this.rows.add(r);
                }
            } finally {
                source.close();
            }
        }
    }
}
