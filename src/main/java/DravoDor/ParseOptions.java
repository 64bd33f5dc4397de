package DravoDor;

import java.util.Hashtable;

/**
 * A statement to prepare, with its parse mode.
 */
public class ParseOptions {
    private final NodeWrapper query;
    private final int mode;
    private Hashtable<String, Object> properties;

    public ParseOptions(NodeWrapper query, int mode) {
        this.query = query;
        this.mode = mode;
    }

    /** With the properties and the settings the statement is prepared with (none here). */
    public ParseOptions(NodeWrapper query, int mode, Hashtable<String, Object> properties, PropertyBag settings) {
        this(query, mode);
        this.properties = properties;
    }

    public NodeWrapper getQuery() {
        return this.query;
    }

    public int getMode() {
        return this.mode;
    }

    /** 4 for a procedure call (EXEC), 1 for any other statement. */
    public int getStatementType() {
        return this.query.getStatement() instanceof ExecStatement ? 4 : 1;
    }

    /** Values the metadata provider keeps with the statement while it runs. */
    public Hashtable<String, Object> getProperties() {
        return this.properties;
    }

    public void setProperties(Hashtable<String, Object> properties) {
        this.properties = properties;
    }
}
