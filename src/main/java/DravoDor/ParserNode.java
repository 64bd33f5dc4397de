package DravoDor;

/**
 * The statement a command runs: the parsed statement with its text.
 */
public class ParserNode {
    private final NodeWrapper query;

    public ParserNode(NodeWrapper query) {
        this.query = query;
    }

    public NodeWrapper getQuery() {
        return this.query;
    }

    /** The SQL text. */
    public String getText() {
        return this.query.getSql();
    }

    /** The INSERT clause, or null when the statement is no INSERT. */
    public StatementNode getInsert() {
        return getType() == StatementType.INSERT ? new StatementNode((DataChangeStatement) this.query.getStatement()) : null;
    }

    /** The updategrams the statement is, or null. */
    public Updategrams getUpdategrams() {
        return this.query.getStatement() instanceof Updategrams ? (Updategrams) this.query.getStatement() : null;
    }

    public StatementType getType() {
        Input statement = this.query.getStatement();
        if (statement instanceof DataChangeStatement) {
            return StatementType.valueOf(((DataChangeStatement) statement).getVerb());
        }
        if (statement instanceof Updategrams) {
            return StatementType.SYNC;
        }
        return statement instanceof SelectStatement ? StatementType.SELECT : StatementType.OTHER;
    }
}
