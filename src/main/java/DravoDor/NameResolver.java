package DravoDor;

/**
 * Names what a statement leaves unnamed: the default schema of the connection.
 */
public class NameResolver {
    private final RequestContext connection;

    public NameResolver(RequestContext connection) {
        this.connection = connection;
    }

    public String getDefaultName() {
        return this.connection.getDefaultSchema();
    }
}
