package DravoDor;

/**
 * The base of the HTTP request operations: the sender of the request, made by initialize and
 * configured with the request's settings (its inputs over the HTTP settings of the connection),
 * then sent with the url, urltype and method of the inputs; the response comes back as a row.
 */
public abstract class HttpRequestBase implements Authenticator {
    protected HttpRequestSender sender;

    /** Makes and configures the sender. */
    public void initialize(Request request) throws AuthException {
        this.sender = new HttpRequestSender(request);
        configure(request);
    }

    @Override
    public void execute(Request request) throws AuthException {
        initialize(request);
        this.sender.send(request.getString("url"), request.getString("urltype"), null);
    }

    /** Gives the sender the settings of the request. */
    protected void configure(Request request) throws AuthException {
        PropertyBag bag = HttpSettings.requestBag(request);
        RequestConfig config = new RequestConfig();
        Object connection = request.getAttribute("connection");
        config.configureDefault(bag, connection instanceof ConnectionProps ? ((ConnectionProps) connection).getLogger() : null);
        config.applyHeaders(bag);
        config.setAwsSigner(AwsRequestAuth.signer(bag));
        this.sender.setConfig(config);
    }
}
