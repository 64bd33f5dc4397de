/*
 * Gathers OAuth settings from connection settings and request inputs into a PropertyBag, checks
 * them, and then passes the bag to an Authenticator through the Request. Each public entry point
 * first sets PushExtraOAuthParams to "false", then runs loadSettings followed by applyParameters,
 * so the grant type from the connection is overridden by the bag's and then by the request's own
 * input. The fields hold state on the instance: a setting that is empty on a later call leaves the
 * earlier value in place. setSettings supplies a ConnectionSettings that both loading steps use
 * instead of wrapping the request's "connection" attribute.
 */
package DravoDor;

public class OAuthAuthorizer {
  public String callbackUrl = null;

  public String clientId = null;

  public String clientSecret = null;

  public String grantType = null;

  public String oauthVersion = null;

  public String authorizationUrl = null;

  public String accessTokenUrl = null;

  public String requestTokenUrl = null;

  public String refreshTokenUrl = null;

  public String settingSuffix = null;

  public String settingPrefix = null;

  /**
   * Passed together with settingPrefix and settingSuffix to OAuthParams.addOAuth2Params in
   * applyParameters.
   */
  public String settingsPath = OAuthParams.defaultUrl;

  public String jwtCertificate = null;

  public boolean useCDataCallback = false;

  /**
   * While null, loadSettings and applyParameters each wrap the request's "connection" attribute in
   * a new ConnectionPropsWrapper.
   */
  protected ConnectionSettings settings = null;

  /**
   * Hands the prepared bag to an OAuthProcedure via context.call and returns nothing, unlike
   * sendRequestForResults.
   */
  public void sendRequest(Request context, PropertyBag parameters) throws AdoException {
    parameters.setValue("PushExtraOAuthParams", "false");
    executeRequest(context, parameters, new OAuthProcedure());
  }

  public PropertyBag[] sendRequestForResults(Request context, PropertyBag parameters) throws AdoException {
    parameters.setValue("PushExtraOAuthParams", "false");
    return executeRequestForResults(context, parameters, new OAuthProcedure());
  }

  /**
   * Goes through executeAccessRequest, which forwards AuthToken, AuthSecret and OAuthVersion
   * inputs but not authmode, Verifier or State.
   */
  public void sendAuthorizationRequest(Request context, PropertyBag parameters) throws AdoException {
    parameters.setValue("PushExtraOAuthParams", "false");
    executeAccessRequest(context, parameters, new OAuthConfigValidator());
  }

  /**
   * A field is copied only when its setting is non-empty, so an empty setting keeps whatever value
   * the field already holds; the parameters bag is not read here.
   */
  protected void loadSettings(Request context, PropertyBag parameters) throws AdoException {
    RequestContext props = (RequestContext)context.getAttribute("connection");
    ConnectionSettings settings = this.settings != null ? this.settings : new ConnectionPropsWrapper(props);
    if (!StringUtils.isNullOrEmpty(settings.getProperty("OAuthVersion")))
      this.oauthVersion = settings.getProperty("OAuthVersion");
    if (!StringUtils.isNullOrEmpty(settings.getProperty("OAuthAuthorizationUrl")))
      this.authorizationUrl = settings.getProperty("OAuthAuthorizationUrl");
    if (!StringUtils.isNullOrEmpty(settings.getProperty("OAuthAccessTokenUrl")))
      this.accessTokenUrl = settings.getProperty("OAuthAccessTokenUrl");
    if (!StringUtils.isNullOrEmpty(settings.getProperty("OAuthRequestTokenUrl")))
      this.requestTokenUrl = settings.getProperty("OAuthRequestTokenUrl");
    if (!StringUtils.isNullOrEmpty(settings.getProperty("OAuthRefreshTokenURL")))
      this.refreshTokenUrl = settings.getProperty("OAuthRefreshTokenURL");
    // authscheme decides first and is matched case-insensitively: AzurePassword or OAuthPassword
    // give Password, OAuthClient gives Client, and so on; OAuthGrantType is consulted only when
    // authscheme matches none, and if both are empty grantType is left unchanged.
    if (!StringUtils.isNullOrEmpty(settings.getProperty("authscheme")) && (StringUtils.equalsIgnoreCase("AzurePassword", settings.getProperty("authscheme")) || StringUtils.equalsIgnoreCase("OAuthPassword", settings.getProperty("authscheme")))) {
      this.grantType = "Password";
    } else if (!StringUtils.isNullOrEmpty(settings.getProperty("authscheme")) && StringUtils.equalsIgnoreCase("OAuthClient", settings.getProperty("authscheme"))) {
      this.grantType = "Client";
    } else if (!StringUtils.isNullOrEmpty(settings.getProperty("authscheme")) && StringUtils.equalsIgnoreCase("OAuthImplicit", settings.getProperty("authscheme"))) {
      this.grantType = "Implicit";
    } else if (!StringUtils.isNullOrEmpty(settings.getProperty("authscheme")) && StringUtils.equalsIgnoreCase("OAuthSAML1", settings.getProperty("authscheme"))) {
      this.grantType = "SAML_1";
    } else if (!StringUtils.isNullOrEmpty(settings.getProperty("authscheme")) && StringUtils.equalsIgnoreCase("OAuthSAML2", settings.getProperty("authscheme"))) {
      this.grantType = "SAML_2";
    } else if (!StringUtils.isNullOrEmpty(settings.getProperty("OAuthGrantType"))) {
      this.grantType = settings.getProperty("OAuthGrantType");
    } 
    if (!StringUtils.isNullOrEmpty(settings.getProperty("oauthjwtcert")))
      this.jwtCertificate = settings.getProperty("oauthjwtcert"); 
  }

  protected void applyParameters(Request context, PropertyBag parameters) throws AdoException {
    // The version is written under both "version" and "oauthversion"; useCDataCallback is stored
    // as the text "true" or "false".
    parameters.setValue("version", this.oauthVersion);
    parameters.setValue("OAuthAuthorizationUrl", this.authorizationUrl);
    parameters.setValue("OAuthAccessTokenUrl", this.accessTokenUrl);
    parameters.setValue("oauthversion", this.oauthVersion);
    parameters.setValue("useCDataCallback", "" + this.useCDataCallback);
    RequestContext props = (RequestContext)context.getAttribute("connection");
    // Client id, secret and callback URL are read back from the bag just after this call, so it
    // must run before those reads.
    OAuthParams.addOAuth2Params(this.settings != null ? this.settings : new ConnectionPropsWrapper(props), parameters, this.settingPrefix, this.settingSuffix, this.settingsPath);
    this.clientId = parameters.getString("client_id");
    this.clientSecret = parameters.getString("client_secret");
    this.callbackUrl = parameters.getString("callback_url");
    parameters.setValue("callbackurl", this.callbackUrl);
    // A request input "granttype" wins over the bag's "granttype", which wins over loadSettings;
    // for example authscheme OAuthClient gives Client, but an input granttype of Refresh leaves
    // Refresh.
    if (!StringUtils.isNullOrEmpty(context.getInput("granttype"))) {
      this.grantType = context.getInput("granttype");
    } else if (!StringUtils.isNullOrEmpty(parameters.getString("granttype"))) {
      this.grantType = parameters.getString("granttype");
    } 
  }

  protected void executeAccessRequest(Request context, PropertyBag parameters, Authenticator handler) throws AdoException {
    loadSettings(context, parameters);
    applyParameters(context, parameters);
    // Written back so the handler sees the grant type after all overrides.
    parameters.setValue("granttype", this.grantType);
    // Only the exact text "1.0" requires a request token URL; any other version or an empty one
    // skips this check.
    if (!StringUtils.isNullOrEmpty(this.oauthVersion) && this.oauthVersion.equals("1.0") && StringUtils.isNullOrEmpty(this.requestTokenUrl))
      throw ErrorFactory.create(ErrorCategory.OAUTH, "The OAuthRequestTokenURL must be specified when using OAuth version 1.0."); 
    if (StringUtils.isNullOrEmpty(this.accessTokenUrl))
      throw ErrorFactory.create(ErrorCategory.OAUTH, "The OAuthAccessTokenURL must be specified."); 
    // Matched case-insensitively here, so a grant type of Refresh replaces the access token URL
    // that applyParameters stored with the refresh token URL.
    if (StringUtils.equalsIgnoreCase("REFRESH", this.grantType) && !StringUtils.isNullOrEmpty(this.refreshTokenUrl))
      parameters.setValue("OAuthAccessTokenUrl", this.refreshTokenUrl); 
    if (!StringUtils.isNullOrEmpty(context.getInput("AuthToken")))
      parameters.setValue("AuthToken", context.getInput("AuthToken")); 
    if (!StringUtils.isNullOrEmpty(context.getInput("AuthSecret")))
      parameters.setValue("AuthSecret", context.getInput("AuthSecret")); 
    if (!StringUtils.isNullOrEmpty(context.getInput("OAuthVersion")))
      parameters.setValue("OAuthVersion", context.getInput("OAuthVersion")); 
    // Runs after every value is in place and before the handler is called, so a failure means the
    // handler is never invoked.
    validateCredentials();
    context.call(handler, parameters);
  }

  protected void executeRequest(Request context, PropertyBag parameters, Authenticator handler) throws AdoException {
    applyAuthorizationParams(context, parameters);
    context.call(handler, parameters);
  }

  protected void applyAuthorizationParams(Request context, PropertyBag parameters) throws AdoException {
    loadSettings(context, parameters);
    applyParameters(context, parameters);
    parameters.setValue("granttype", this.grantType);
    if (!StringUtils.isNullOrEmpty(this.oauthVersion) && this.oauthVersion.equals("1.0") && StringUtils.isNullOrEmpty(this.requestTokenUrl))
      throw ErrorFactory.create(ErrorCategory.OAUTH, "The OAuthRequestTokenURL must be specified when using OAuth version 1.0."); 
    if (StringUtils.isNullOrEmpty(this.accessTokenUrl))
      throw ErrorFactory.create(ErrorCategory.OAUTH, "The OAuthAccessTokenURL must be specified."); 
    // This comparison is case-sensitive: only the grant type "REFRESH" switches the access token
    // URL here.
    if ("REFRESH".equals(this.grantType) && !StringUtils.isNullOrEmpty(this.refreshTokenUrl))
      parameters.setValue("OAuthAccessTokenUrl", this.refreshTokenUrl); 
    // Any casing of "web" becomes "Web" and every other non-empty value becomes "App"; with no
    // input the bag's authmode is not touched.
    if (!StringUtils.isNullOrEmpty(context.getInput("authmode")))
      if (context.getInput("authmode").toLowerCase().equals("web")) {
        parameters.setValue("authmode", "Web");
      } else {
        parameters.setValue("authmode", "App");
      }  
    if (!StringUtils.isNullOrEmpty(context.getInput("Verifier")))
      parameters.setValue("verifier", context.getInput("Verifier")); 
    if (!StringUtils.isNullOrEmpty(context.getInput("AuthToken")))
      parameters.setValue("AuthToken", context.getInput("AuthToken")); 
    if (!StringUtils.isNullOrEmpty(context.getInput("AuthSecret")))
      parameters.setValue("AuthSecret", context.getInput("AuthSecret")); 
    if (!StringUtils.isNullOrEmpty(context.getInput("State")))
      parameters.setValue("State", context.getInput("State")); 
    if (!StringUtils.isNullOrEmpty(context.getInput("OAuthVersion")))
      parameters.setValue("OAuthVersion", context.getInput("OAuthVersion")); 
    validateCredentials();
  }

  public PropertyBag[] executeRequestForResults(Request context, PropertyBag parameters, Authenticator handler) throws AdoException {
    applyAuthorizationParams(context, parameters);
    // Same preparation as executeRequest, but executeOperation returns the result bags to the
    // caller.
    return context.executeOperation(handler, parameters);
  }

  protected void validateCredentials() throws AdoException {
    // Client id and secret are both required unless a JWT certificate is set or the grant type is
    // PASSWORD or SAML_1, ignoring case; for example Client with an empty secret and no
    // certificate throws, while Password with no client id passes.
    if (StringUtils.isNullOrEmpty(this.jwtCertificate) && !StringUtils.equalsIgnoreCase(this.grantType, "PASSWORD") && !StringUtils.equalsIgnoreCase(this.grantType, "SAML_1") && (StringUtils.isNullOrEmpty(this.clientId) || StringUtils.isNullOrEmpty(this.clientSecret)))
      throw ErrorFactory.create(ErrorCategory.OAUTH, "The OAuthClientId and OAuthClientSecret values must be specified."); 
  }

  /**
   * Replaces the per-call wrapper for later loadSettings and applyParameters calls; passing null
   * brings the wrapper back.
   */
  public void setSettings(ConnectionSettings settings) {
    this.settings = settings;
  }
}
