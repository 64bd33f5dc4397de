package DravoDor;

/**
 * The WS-Trust side of a SAML request: the handler told of each answer, whether answers are read
 * as they come, and the session the exchange continues.
 */
public class WsTrustClient {
    private final SamlResponseHandler handler;
    private boolean async;
    private String sessionId;

    public WsTrustClient(SamlResponseHandler handler, Object metaData) {
        this.handler = handler;
    }

    public SamlResponseHandler getHandler() {
        return this.handler;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public boolean isAsync() {
        return this.async;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return this.sessionId;
    }
}
