package DravoDor;

/**
 * The managed-identity (AzureMSI) token of the machine for the input Resource: a GET of the
 * instance metadata identity endpoint (AzureMetadataEndpointOverride, else the instance's own) with
 * "Metadata: true"; outputs OAuthAccessToken and ExpiresIn. The identity is the machine's, or the
 * user-assigned one of OAuthClientId.
 */
public class TokenRequest implements Authenticator {
    static final String DEFAULT_ENDPOINT = "http://169.254.169.254";

    @Override
    public String getName() {
        return "azureMsiToken";
    }

    @Override
    public void execute(Request request) throws AuthException {
        PropertyBag params = request.getProperties();
        StringUtils.copyProperties(request.getSource(), params, false);
        RequestContext connection = (RequestContext) request.getAttribute("connection");
        String endpoint = StringUtils.defaultIfEmpty(connection.getProperty("AzureMetadataEndpointOverride"), DEFAULT_ENDPOINT).replaceAll("/+$", "");
        String url = endpoint + "/metadata/identity/oauth2/token?api-version=2018-02-01&resource=" + OAuthToken.enc(params.getString("Resource"));
        if (!StringUtils.isEmpty(connection.getProperty("OAuthClientId"))) {
            url += "&client_id=" + OAuthToken.enc(connection.getProperty("OAuthClientId"));
        }
        HttpRequestSettings config = new HttpRequestSettings(ParameterFactory.create(), connection.getHttpLogger());
        config.setTargetUrl(url);
        config.setHeader("Metadata", "true");
        HttpCall call = new HttpCall(config);
        JsonDocument doc = new JsonDocument();
        try {
            doc.setInput(call.send("GET"));
        } finally {
            call.close();
        }
        doc.parse();
        if (!doc.tryXPath("/json/access_token")) {
            throw ErrorFactory.create(ErrorCategory.OAUTH, "The managed identity endpoint gave no access_token.");
        }
        request.setOutput("OAuthAccessToken", doc.getText());
        if (doc.tryXPath("/json/expires_in")) {
            request.setOutput("ExpiresIn", doc.getText());
        }
        request.complete();
    }
}
