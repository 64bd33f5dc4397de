package DravoDor;

/**
 * A parsed SQL statement.
 */
public class NodeWrapper {
    private final Input statement;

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

    /** The table or procedure the statement works on. */
    public DataSource getTarget() {
        return this.statement.getTable();
    }
}
