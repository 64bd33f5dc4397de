package DravoDor;

/**
 * Makes a call context over a connection, for work done outside a script run.
 */
public class RequestBuilder {
    private final DriverConnection connection;

    public RequestBuilder(RequestContext connection) {
        this.connection = (DriverConnection) connection;
    }

    public Request build() {
        return new RsbCallContext(new SessionHolder(connection, "GET", null, (h, row) -> { }, null));
    }
}
