package DravoDor;

/**
 * The owner of an INFORMATION_SCHEMA query: the connection it answers for.
 */
public class MetadataNode extends MetadataConnection {
    public MetadataNode(DriverConnection connection) {
        super(connection);
    }
}
