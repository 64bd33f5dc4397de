package DravoDor;

/**
 * The connection an INFORMATION_SCHEMA table answers for: its metadata provider and log.
 */
public class MetadataConnection {
    private final DriverConnection connection;

    public MetadataConnection(DriverConnection connection) {
        this.connection = connection;
    }

    public DriverConnection getConnection() {
        return this.connection;
    }

    /** The server catalog: the schemas of the connection's provider. */
    public ServerCatalog getCatalog() throws Exception {
        return new ServerCatalog(this.connection);
    }
}
