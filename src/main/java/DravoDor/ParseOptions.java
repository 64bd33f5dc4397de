package DravoDor;

/**
 * A statement to prepare, with its parse mode.
 */
public class ParseOptions {
    private final NodeWrapper query;
    private final int mode;

    public ParseOptions(NodeWrapper query, int mode) {
        this.query = query;
        this.mode = mode;
    }

    public NodeWrapper getQuery() {
        return this.query;
    }

    public int getMode() {
        return this.mode;
    }
}
