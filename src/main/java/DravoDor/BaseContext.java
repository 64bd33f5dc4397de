package DravoDor;

/**
 * A prepared statement of the engine: its options and, when run, its connection and parameters.
 * Its properties are the connection's.
 */
public class BaseContext {
    private final ParseOptions options;
    private ConnectionImpl connection;
    private ColumnList columns;
    private int state;
    private boolean enabled = true;

    public BaseContext(ParseOptions options) {
        this.options = options;
    }

    public BaseContext(ParseOptions options, ConnectionImpl connection, ColumnList columns) {
        this.options = options;
        this.connection = connection;
        this.columns = columns;
    }

    public ParseOptions getOptions() {
        return this.options;
    }

    public void close() throws Exception {
    }

    public ConnectionProps getConnection() {
        return this.connection;
    }

    /** The name of the statement's table, or null. */
    public String getName() {
        DataSource target = this.options == null || this.options.getQuery() == null ? null : this.options.getQuery().getTarget();
        return target == null ? null : target.getName();
    }

    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** A connection property, or null without a connection. */
    public String getProperty(String name) {
        return this.connection == null ? null : this.connection.getProperty(name);
    }

    public void setProperty(String name, String value) {
        try {
            this.connection.setProperty(name, value);
        } catch (Exception e) {
            throw ErrorFactory.wrap(e);
        }
    }

    /** A plain context has no metadata of its own. */
    public Metadata getMetadata() {
        return null;
    }

    /** The statement's parameters. */
    public ColumnList getColumns() {
        return this.columns;
    }
}
