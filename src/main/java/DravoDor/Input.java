package DravoDor;

/**
 * The base of the parsed statements.
 */
public abstract class Input extends QueryStatement implements ParentNode {
    private ParentNode owner;
    protected DataSource table;

    protected Input(ParentNode owner) {
        this.owner = owner;
    }

    public ParentNode getOwner() {
        return this.owner;
    }

    /** The table the statement works on, or null. */
    public DataSource getTable() {
        return this.table;
    }

    /** Runs what the statement does by itself; most statements are run by the engine instead. */
    public void execute(ExecutionContext context) throws Exception {
    }

    /** The source it reads: its table. */
    public DataSource getSource() {
        return this.table;
    }

    protected void copyFrom(Input copy) {
        this.owner = copy.owner;
        this.table = copy.table;
    }
}
