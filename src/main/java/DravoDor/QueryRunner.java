package DravoDor;

/**
 * The PropertyBag over a script item, as operations receive it; an output item may take the
 * results of a call.
 */
public class QueryRunner extends ResultRow {
    private boolean output;
    private boolean internal;

    public QueryRunner(Session2 node) {
        super(node);
    }

    /** An item holding the other item's attributes; output, it may take the results of a call. */
    public QueryRunner(AbstractSession item, boolean output) {
        super(new Session2());
        this.node.copyFrom(item, true);
        this.output = output;
    }

    public Session2 getNode() {
        return this.node;
    }

    public boolean isOutput() {
        return this.output;
    }

    public void setOutput(boolean output) {
        this.output = output;
    }

    /** Marks the item as made by the program itself, not by a script. */
    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public boolean isInternal() {
        return this.internal;
    }
}
