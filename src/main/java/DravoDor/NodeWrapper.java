package DravoDor;

/**
 * A parsed SQL statement.
 */
public class NodeWrapper {
    private final Input statement;
    private int allowedMethods = -1;
    private String sql;

    public NodeWrapper(Input statement) {
        this.statement = statement;
    }

    public NodeWrapper(NodeWrapper parent, Input statement, CommandType type) {
        this(statement);
    }

    /** The parsed statement node as a query. */
    public static NodeWrapper wrap(Object node) {
        return new NodeWrapper((Input) node);
    }

    /** The name of the table the statement works on, or null. */
    public String getTableName() {
        return getTarget() == null ? null : getTarget().getTableName();
    }

    /** Parses one statement, with an optional closing semicolon. */
    public static NodeWrapper parse(String sql) {
        if (sql.trim().startsWith("<")) {
            // Updategrams: XML, not SQL.
            NodeWrapper node = new NodeWrapper(new Updategrams(sql, null));
            node.sql = sql;
            return node;
        }
        Tokenizer p = new Tokenizer(sql);
        Token first = p.current();
        Input statement;
        if (first.is("SELECT")) {
            statement = new SelectStatement(p, null);
        } else if (first.is("EXEC") || first.is("EXECUTE")) {
            statement = new ExecStatement(p, null);
        } else if (first.is("CREATE") && p.peek().is("TABLE")) {
            statement = new CreateTableCommand(p, null);
        } else if (first.is("DROP") && p.peek().is("TABLE")) {
            statement = new DropTableCommand(p, null);
        } else if (first.is("ALTER") && p.peek().is("TABLE")) {
            statement = new AlterTableCommand(p, null);
        } else if (first.is("INSERT") || first.is("UPSERT") || first.is("UPDATE") || first.is("DELETE")) {
            statement = new DataChangeStatement(p, null);
        } else if (StatementRouter.handles(p)) {
            statement = StatementRouter.parse(p);
        } else {
            throw p.error(first.isEnd() ? "The statement is empty." : "Unsupported statement " + Tokenizer.describe(first) + ".");
        }
        p.accept(";");
        if (!p.current().isEnd()) {
            throw p.error("Unexpected " + Tokenizer.describe(p.current()) + ".");
        }
        NodeWrapper node = new NodeWrapper(statement);
        node.sql = sql;
        return node;
    }

    /** The SQL text it was parsed from, or null. */
    public String getSql() {
        return this.sql;
    }

    public Input getStatement() {
        return this.statement;
    }

    public Input getNode() {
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

    /** The statement when it is a CREATE TABLE, else null. */
    public CreateTableCommand getCreateTable() {
        return this.statement instanceof CreateTableCommand ? (CreateTableCommand) this.statement : null;
    }

    /** The statement when it is a DROP TABLE, else null. */
    public DropTableCommand getDropTable() {
        return this.statement instanceof DropTableCommand ? (DropTableCommand) this.statement : null;
    }

    /** The statement when it is an ALTER TABLE, else null. */
    public AlterTableCommand getAlterTable() {
        return this.statement instanceof AlterTableCommand ? (AlterTableCommand) this.statement : null;
    }

    /** SELECT, INSERT, UPDATE or DELETE; null for other statements. */
    public CommandType getCommandType() {
        if (this.statement instanceof SelectStatement) {
            return CommandType.SELECT;
        }
        return this.statement instanceof DataChangeStatement ? CommandType.valueOf(((DataChangeStatement) this.statement).getVerb()) : null;
    }

    /** Whether it writes several rows at once. */
    public boolean isBatch() {
        return this.statement instanceof DataChangeStatement && ((DataChangeStatement) this.statement).isBatch();
    }

    /** The row an INSERT, UPDATE or DELETE writes, or null. */
    public DataCommand getCommand() {
        return this.statement instanceof DataChangeStatement ? new DataCommand((DataChangeStatement) this.statement) : null;
    }

    /** The text of a CREATE, DROP or ALTER TABLE statement. */
    public String getText() {
        return this.statement instanceof TableCommand ? ((TableCommand) this.statement).getText() : null;
    }
}
