package DravoDor;

/**
 * The default auth step: a GET of the request's url with the connection's credentials (Basic from
 * User and Password); its response is the row.
 */
public class DefaultAuthStep extends HttpRequestBase {
    @Override
    public void execute(Request request) throws AuthException {
        initialize(request);
        this.sender.send(request.getString("url"), request.getString("urltype"), "GET");
    }

    @Override
    public String getName() {
        return "defaultAuthStep";
    }
}
