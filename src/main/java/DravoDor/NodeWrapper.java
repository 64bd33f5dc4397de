package DravoDor;

/**
 * A parsed SQL statement.
 */
public class NodeWrapper {
    private final Input statement;
    private int allowedMethods = -1;

    public NodeWrapper(Input statement) {
        this.statement = statement;
    }

    /** Parses one statement, with an optional closing semicolon. */
    public static NodeWrapper parse(String sql) {
        Tokenizer p = new Tokenizer(sql);
        Token first = p.current();
        Input statement;
        if (first.is("SELECT")) {
            statement = new PagingSpec(p, null);
        } else if (first.is("EXEC") || first.is("EXECUTE")) {
            statement = new ExecStatement(p, null);
        } else {
            throw p.error(first.isEnd() ? "The statement is empty." : "Unsupported statement " + Tokenizer.describe(first) + ".");
        }
        p.accept(";");
        if (!p.current().isEnd()) {
            throw p.error("Unexpected " + Tokenizer.describe(p.current()) + ".");
        }
        return new NodeWrapper(statement);
    }

    public Input getStatement() {
        return this.statement;
    }

    /** The methods its table's script allows (GET 1, POST 2, MERGE 4, DELETE 8), -1 when not known. */
    public int getAllowedMethods() {
        return this.allowedMethods;
    }

    public void setAllowedMethods(int allowedMethods) {
        this.allowedMethods = allowedMethods;
    }

    /** Whether the statement runs a procedure. */
    public boolean isStoredProcedure() {
        return this.statement instanceof ExecStatement;
    }

    public Boolean isProcedureCall() {
        return isStoredProcedure();
    }

    /** The table or procedure the statement works on. */
    public DataSource getTarget() {
        return this.statement.getTable();
    }
}
