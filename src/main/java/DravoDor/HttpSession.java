package DravoDor;

/**
 * One request sent with the settings it is made from; an error answer is a ServiceException.
 */
public class HttpSession {
    private final HttpRequestSettings config;
    private HttpCall call;
    private CommandOperations transport;

    public HttpSession(HttpRequestSettings config) {
        this.config = config;
    }

    /** The transfer state the request belongs to. */
    public void attach(CommandOperations transport) {
        this.transport = transport;
    }

    public String send(String method) throws AuthException {
        call = new HttpCall(config);
        try {
            return call.send(method);
        } catch (AuthException e) {
            throw ServiceException.of(e);
        }
    }

    public int getStatusCode() {
        return call == null ? 0 : call.getStatusCode();
    }

    public void release() {
        if (call != null) {
            call.close();
        }
        call = null;
    }

    public void close() {
        release();
        transport = null;
    }
}
