package DravoDor;

/**
 * rsbClearCache: clears the saved feeds the connection keeps in memory, and pushes Success.
 */
public class ClearCacheOperation implements Authenticator {
    @Override
    public String getName() {
        return "rsbClearCache";
    }

    @Override
    public void execute(Request request) throws AuthException {
        ((DriverConnection) request.getAttribute("connection")).getFeedCache().clear();
        request.setValue("Success", "true");
        request.push();
    }
}
