package DravoDor;

/**
 * What an insert statement runs with: the connection it inserts through.
 */
public class StatementContext {
    private final InsertConnection connection;

    public StatementContext(InsertConnection connection) {
        this.connection = connection;
    }

    public InsertConnection getConnection() {
        return this.connection;
    }
}
