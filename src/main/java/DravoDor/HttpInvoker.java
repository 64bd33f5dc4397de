package DravoDor;

/**
 * Sends an HTTP call with a method and gives the response body.
 */
public class HttpInvoker {
    public String invoke(HttpCall call, String method) throws AuthException {
        return call.send(method);
    }
}
