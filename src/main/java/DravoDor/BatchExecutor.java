package DravoDor;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of parameterised statements: each added statement runs with a copy of the parameters it
 * was added with; executeAll gives the update count of each, and getError the error of each.
 */
public class BatchExecutor {
    private final DriverConnection connection;
    private final List<NodeWrapper> statements = new ArrayList<NodeWrapper>();
    private final List<ColumnList> parameters = new ArrayList<ColumnList>();
    private final List<Exception> errors = new ArrayList<Exception>();

    public BatchExecutor(DriverConnection connection) {
        this.connection = connection;
    }

    public void add(Object owner, NodeWrapper statement, ColumnList parameters) {
        ColumnList copy = new ColumnList();
        if (parameters != null) {
            copy.addAll(parameters);
        }
        this.statements.add(statement);
        this.parameters.add(copy);
    }

    /** Runs every statement; a failed one counts 0 and keeps its error. */
    public int[] executeAll() {
        int[] counts = new int[this.statements.size()];
        this.errors.clear();
        StatementEngine engine = this.connection.getEngine(false);
        for (int i = 0; i < counts.length; i++) {
            Exception error = null;
            try {
                ConnectionSession session = new ConnectionSession(this.statements.get(i), this.parameters.get(i));
                try {
                    counts[i] = Math.max(session.open(engine).getUpdateCount(), 0);
                } finally {
                    session.close();
                }
            } catch (Exception e) {
                error = e;
            }
            this.errors.add(error);
        }
        return counts;
    }

    /** The error of the statement at the index in the last run, or null. */
    public Exception getError(int index) {
        return index < this.errors.size() ? this.errors.get(index) : null;
    }

    public void clear() {
        this.statements.clear();
        this.parameters.clear();
        this.errors.clear();
    }
}
