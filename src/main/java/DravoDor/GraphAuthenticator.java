/*
 * Extends the base Azure authenticator for the graph.microsoft.com resource. It adds callback and
 * endpoint settings and a scope to the OAuth properties, and it handles connection events.
 * authenticate stores the request and, when the connection is a RequestContext, that context. The
 * certificate, log and status callbacks depend on those stored fields, so they do their work only
 * after authenticate has run.
 */
package DravoDor;

public class GraphAuthenticator extends AzureAuthenticator implements ConnectionEvents {

    public CertificateHandler certificateHandler;
    public Object state;
    protected byte[] data;
    protected PropertyBag props;
    protected Request request;
    private String authUrl;
    protected RequestContext context;

    public GraphAuthenticator() {
        authUrl = "AuthURL";
        certificateHandler = NoCertificateHandler.DEFAULT;
        state = null;
        data = null;
        props = null;
        request = null;
    }

    /**
     * authUrl is compared only against "AdminAuthURL" in authenticate, where that value changes
     * the scope rules.
     */
    public GraphAuthenticator(String authUrl) {
        this.authUrl = "AuthURL";
        certificateHandler = NoCertificateHandler.DEFAULT;
        state = null;
        data = null;
        props = null;
        request = null;
        this.authUrl = authUrl;
    }

    @Override
    public PropertyBag authenticate(Request authRequest) throws AuthException {
        PropertyBag props = super.authenticate(authRequest);
        ConnectionProps conn = (ConnectionProps) authRequest.getAttribute("connection");
        this.request = authRequest;
        this.context = conn instanceof RequestContext ? (RequestContext) conn : null;
        String authGrantType = conn.get("oauthgranttype");
        // These two values are set on every call, whatever scope is chosen.
        props.setValue("useCDataCallback", "true");
        props.setValue("oauthendpointversion", "2.0");
        boolean adminAuth = StringUtils.equalsIgnoreCase(this.authUrl, "AdminAuthURL");
        // A scope on the request wins over the connection's scope.
        String scope = StringUtils.defaultIfEmpty(authRequest.getString("scope"), conn.get("scope"));
        // A non-admin call with any scope uses that scope as given. Otherwise, unless the grant
        // type is CLIENT or the scheme is one of the two service-principal ones, an admin call
        // with no request scope gets the files read-write scope. A non-admin call with no verifier
        // and no REFRESH grant gets offline_access plus .default. An admin call that carries its
        // own request scope sets no scope here.
        if (!adminAuth && !StringUtils.isEmpty(scope)) {
            props.setValue("scope", scope);
        } else if ((StringUtils.isEmpty(authGrantType) || !StringUtils.equalsIgnoreCase(authGrantType, "CLIENT")) && !StringUtils.equalsIgnoreCase(conn.get("authscheme"), "azureServicePrincipal") && !StringUtils.equalsIgnoreCase(conn.get("authscheme"), "azureServicePrincipalcert")) {
            if (StringUtils.isEmpty(authRequest.getString("scope")) && adminAuth) {
                props.setValue("scope", "https://graph.microsoft.com/files.readwrite.all");
            } else if (StringUtils.isEmpty(authRequest.getString("scope")) && StringUtils.isEmpty(props.getString("verifier")) && !StringUtils.equalsIgnoreCase(props.getString("granttype"), "REFRESH")) {
                props.setValue("scope", "offline_access https://graph.microsoft.com/.default");
            }
        } else {
            // CLIENT grants and service-principal schemes get .default alone, whether or not the
            // call is an admin one.
            props.setValue("scope", "https://graph.microsoft.com/.default");
        }

        return props;
    }

    @Override
    public String getEncodedPrimary() {
        return "w4ser4Iv0so8ij2rLG8UnhkIgTMLpwK0g3la2xtykUlMVhzsCuYzjuUIlkkOi3eh";
    }

    @Override
    public String getEncodedSecondary() {
        return "6XlSg7Vb5EOUp09GxgMLF/LArIpXHF+M4sRCU07HqK6qMRfVsG9X5tunq0uPofjU";
    }

    @Override
    public String getResourceUrl() {
        return "https://graph.microsoft.com/";
    }

    @Override
    public void onServerCertificate(byte[] certificate, String subject, String issuer, String status, boolean[] accept) {
        // If the certificate handler is enabled or the certificate is already accepted, it is checked
        // against the sslcert setting. Otherwise it is verified and kept in data. Any exception
        // rejects the certificate.
        if (this.certificateHandler.isEnabled() || accept[0]) {
            try {
                SslSupport.verifyWith(this.request, this.request.getString("sslcert"), status, certificate, accept[0]);
            } catch (Exception e) {
                accept[0] = false;
            }
        } else {
            try {
                accept[0] = SslSupport.verify(this.request, status, certificate, accept[0]);
                this.data = certificate;
            } catch (Exception e) {
                accept[0] = false;
            }
        }

        // The certificate handler then sees the outcome in accept, whichever branch ran; an
        // exception it throws is ignored.
        try {
            Logger logger = (Logger)this.request.getAttribute("logger");
            this.certificateHandler.handle(logger, certificate, this.state, accept);
        } catch (Exception ignored) {
        }

    }

    /**
     * The start, error, confirm, header, progress, end and transfer callbacks do nothing.
     */
    @Override
    public void onStart(int direction) {
    }

    @Override
    public void onError(int code, String description) {
    }

    @Override
    public void onConfirm(int code, int option, boolean[] accept) {
    }

    @Override
    public void onHeader(String name, String value) {
    }

    @Override
    public void onLog(int level, String message, String logType) {
        // Log lines are dropped until authenticate has stored a context. The severity comes from
        // the context's configured log level.
        if (this.context!= null)
        {
            this.context.getLog().log(toSeverity(this.context.getLogLevel()), LogCategory.LOG.prefixed(this.context.getLogSource()), message);
        }
    }

    @Override
    public void onProgress(int direction, long done, long total, int percent) {
    }

    @Override
    public void onStatus(String message) {
        // Status lines, like log lines, are dropped while no context is set.
        if (this.context != null) {
            SslSupport.logStatus(this.context.getLog(), LogCategory.STATUS, this.context.getLogSource(), message);
        }
    }

    @Override
    public void onEnd(int direction) {
    }

    @Override
    public void onTransfer(int direction, long count, int percent, byte[] text) {
    }

    /**
     * Maps a log level to a severity: 1 or less gives 0, 2 gives 1, 3 gives 2, and 4 or more gives
     * 3.
     */
    private static int toSeverity(int level) {
        if (level <= 1) {
            return 0;
        } else if (level == 2) {
            return 1;
        } else {
            return level == 3 ? 2 : 3;
        }
    }
}
