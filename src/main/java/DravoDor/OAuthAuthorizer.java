package DravoDor;

/**
 * Fields are overwritten on every request by loadSettings and applyParameters, so values from one
 * call carry into the next.
 */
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

  public String settingsPath = OAuthParams.defaultUrl;

  public String jwtCertificate = null;

  public boolean useCDataCallback = false;

  protected ConnectionSettings settings = null;

  public void sendRequest(RequestContext context, OAuthParameters parameters) throws AdoException {
    // Each public entry point forces PushExtraOAuthParams to "false" before delegating.
    parameters.setValue("PushExtraOAuthParams", "false");
    executeRequest(context, parameters, new OAuthProcedure());
  }

  public OAuthParameters[] sendRequestForResults(RequestContext context, OAuthParameters parameters) throws AdoException {
    parameters.setValue("PushExtraOAuthParams", "false");
    return executeRequestForResults(context, parameters, new OAuthProcedure());
  }

  public void sendAuthorizationRequest(RequestContext context, OAuthParameters parameters) throws AdoException {
    parameters.setValue("PushExtraOAuthParams", "false");
    executeAccessRequest(context, parameters, new OAuthConfigValidator());
  }

  protected void loadSettings(RequestContext context, OAuthParameters parameters) throws AdoException {
    ConnectionProps props = (ConnectionProps)context.getAttribute("connection");
    // Settings given through setSettings take precedence over the connection stored on the
    // context.
    ConnectionSettings settings = this.settings != null ? this.settings : new ConnectionPropsWrapper(props);
    // A field is only overwritten when its setting is non-empty, so values assigned earlier
    // survive missing settings.
    if (!TextUtil.isNullOrEmpty(settings.getProperty("OAuthVersion")))
      this.oauthVersion = settings.getProperty("OAuthVersion");
    if (!TextUtil.isNullOrEmpty(settings.getProperty("OAuthAuthorizationUrl")))
      this.authorizationUrl = settings.getProperty("OAuthAuthorizationUrl");
    if (!TextUtil.isNullOrEmpty(settings.getProperty("OAuthAccessTokenUrl")))
      this.accessTokenUrl = settings.getProperty("OAuthAccessTokenUrl");
    if (!TextUtil.isNullOrEmpty(settings.getProperty("OAuthRequestTokenUrl")))
      this.requestTokenUrl = settings.getProperty("OAuthRequestTokenUrl");
    if (!TextUtil.isNullOrEmpty(settings.getProperty("OAuthRefreshTokenURL")))
      this.refreshTokenUrl = settings.getProperty("OAuthRefreshTokenURL");
    // A recognised authscheme decides the grant type. OAuthGrantType is read only when authscheme
    // is empty or names none of these schemes.
    if (!TextUtil.isNullOrEmpty(settings.getProperty("authscheme")) && (TextUtil.equalsIgnoreCase("AzurePassword", settings.getProperty("authscheme")) || TextUtil.equalsIgnoreCase("OAuthPassword", settings.getProperty("authscheme")))) {
      this.grantType = "Password";
    } else if (!TextUtil.isNullOrEmpty(settings.getProperty("authscheme")) && TextUtil.equalsIgnoreCase("OAuthClient", settings.getProperty("authscheme"))) {
      this.grantType = "Client";
    } else if (!TextUtil.isNullOrEmpty(settings.getProperty("authscheme")) && TextUtil.equalsIgnoreCase("OAuthImplicit", settings.getProperty("authscheme"))) {
      this.grantType = "Implicit";
    } else if (!TextUtil.isNullOrEmpty(settings.getProperty("authscheme")) && TextUtil.equalsIgnoreCase("OAuthSAML1", settings.getProperty("authscheme"))) {
      this.grantType = "SAML_1";
    } else if (!TextUtil.isNullOrEmpty(settings.getProperty("authscheme")) && TextUtil.equalsIgnoreCase("OAuthSAML2", settings.getProperty("authscheme"))) {
      this.grantType = "SAML_2";
    } else if (!TextUtil.isNullOrEmpty(settings.getProperty("OAuthGrantType"))) {
      this.grantType = settings.getProperty("OAuthGrantType");
    } 
    if (!TextUtil.isNullOrEmpty(settings.getProperty("oauthjwtcert")))
      this.jwtCertificate = settings.getProperty("oauthjwtcert"); 
  }

  protected void applyParameters(RequestContext context, OAuthParameters parameters) throws AdoException {
    parameters.setValue("version", this.oauthVersion);
    parameters.setValue("OAuthAuthorizationUrl", this.authorizationUrl);
    parameters.setValue("OAuthAccessTokenUrl", this.accessTokenUrl);
    parameters.setValue("oauthversion", this.oauthVersion);
    parameters.setValue("useCDataCallback", "" + this.useCDataCallback);
    ConnectionProps props = (ConnectionProps)context.getAttribute("connection");
    OAuthParams.addOAuth2Params(this.settings != null ? this.settings : new ConnectionPropsWrapper(props), parameters, this.settingPrefix, this.settingSuffix, this.settingsPath);
    // These are read back after addOAuth2Params fills the parameters, and validateCredentials
    // checks these values.
    this.clientId = parameters.getString("client_id");
    this.clientSecret = parameters.getString("client_secret");
    this.callbackUrl = parameters.getString("callback_url");
    parameters.setValue("callbackurl", this.callbackUrl);
    // Must run after loadSettings. The grant type from the request input wins, then the
    // "granttype" parameter, then whatever loadSettings chose.
    if (!TextUtil.isNullOrEmpty(context.getInput("granttype"))) {
      this.grantType = context.getInput("granttype");
    } else if (!TextUtil.isNullOrEmpty(parameters.getString("granttype"))) {
      this.grantType = parameters.getString("granttype");
    } 
  }

  /**
   * Unlike applyAuthorizationParams, this path does not forward authmode, Verifier or State.
   */
  protected void executeAccessRequest(RequestContext context, OAuthParameters parameters, RequestHandler handler) throws AdoException {
    loadSettings(context, parameters);
    applyParameters(context, parameters);
    // Written only after both loading steps, so the final grant type choice is what gets sent.
    parameters.setValue("granttype", this.grantType);
    // Only the exact string "1.0" triggers the request-token URL requirement.
    if (!TextUtil.isNullOrEmpty(this.oauthVersion) && this.oauthVersion.equals("1.0") && TextUtil.isNullOrEmpty(this.requestTokenUrl))
      throw Errors.configuration("The OAuthRequestTokenURL must be specified when using OAuth version 1.0."); 
    if (TextUtil.isNullOrEmpty(this.accessTokenUrl))
      throw Errors.configuration("The OAuthAccessTokenURL must be specified."); 
    // For a REFRESH grant with a refresh URL set, the refresh URL replaces the access token URL
    // sent with the request.
    if (TextUtil.equalsIgnoreCase("REFRESH", this.grantType) && !TextUtil.isNullOrEmpty(this.refreshTokenUrl))
      parameters.setValue("OAuthAccessTokenUrl", this.refreshTokenUrl); 
    if (!TextUtil.isNullOrEmpty(context.getInput("AuthToken")))
      parameters.setValue("AuthToken", context.getInput("AuthToken")); 
    if (!TextUtil.isNullOrEmpty(context.getInput("AuthSecret")))
      parameters.setValue("AuthSecret", context.getInput("AuthSecret")); 
    if (!TextUtil.isNullOrEmpty(context.getInput("OAuthVersion")))
      parameters.setValue("OAuthVersion", context.getInput("OAuthVersion")); 
    // Runs after every parameter is set and before the handler is invoked, so a failed check sends
    // nothing.
    validateCredentials();
    context.invoke(handler, parameters);
  }

  protected void executeRequest(RequestContext context, OAuthParameters parameters, RequestHandler handler) throws AdoException {
    applyAuthorizationParams(context, parameters);
    context.invoke(handler, parameters);
  }

  protected void applyAuthorizationParams(RequestContext context, OAuthParameters parameters) throws AdoException {
    loadSettings(context, parameters);
    applyParameters(context, parameters);
    parameters.setValue("granttype", this.grantType);
    if (!TextUtil.isNullOrEmpty(this.oauthVersion) && this.oauthVersion.equals("1.0") && TextUtil.isNullOrEmpty(this.requestTokenUrl))
      throw Errors.configuration("The OAuthRequestTokenURL must be specified when using OAuth version 1.0."); 
    if (TextUtil.isNullOrEmpty(this.accessTokenUrl))
      throw Errors.configuration("The OAuthAccessTokenURL must be specified."); 
    // Here the grant type must be exactly "REFRESH"; other casings keep the access token URL.
    if ("REFRESH".equals(this.grantType) && !TextUtil.isNullOrEmpty(this.refreshTokenUrl))
      parameters.setValue("OAuthAccessTokenUrl", this.refreshTokenUrl); 
    // Any authmode other than "web", in any case, is sent as "App".
    if (!TextUtil.isNullOrEmpty(context.getInput("authmode")))
      if (context.getInput("authmode").toLowerCase().equals("web")) {
        parameters.setValue("authmode", "Web");
      } else {
        parameters.setValue("authmode", "App");
      }  
    if (!TextUtil.isNullOrEmpty(context.getInput("Verifier")))
      parameters.setValue("verifier", context.getInput("Verifier")); 
    if (!TextUtil.isNullOrEmpty(context.getInput("AuthToken")))
      parameters.setValue("AuthToken", context.getInput("AuthToken")); 
    if (!TextUtil.isNullOrEmpty(context.getInput("AuthSecret")))
      parameters.setValue("AuthSecret", context.getInput("AuthSecret")); 
    if (!TextUtil.isNullOrEmpty(context.getInput("State")))
      parameters.setValue("State", context.getInput("State")); 
    if (!TextUtil.isNullOrEmpty(context.getInput("OAuthVersion")))
      parameters.setValue("OAuthVersion", context.getInput("OAuthVersion")); 
    validateCredentials();
  }

  public OAuthParameters[] executeRequestForResults(RequestContext context, OAuthParameters parameters, RequestHandler handler) throws AdoException {
    applyAuthorizationParams(context, parameters);
    return context.invokeForResults(handler, parameters);
  }

  protected void validateCredentials() throws AdoException {
    // The client id and secret are both required, unless a JWT certificate is set or the grant
    // type is PASSWORD or SAML_1, matched in any case.
    if (TextUtil.isNullOrEmpty(this.jwtCertificate) && !TextUtil.equalsIgnoreCase(this.grantType, "PASSWORD") && !TextUtil.equalsIgnoreCase(this.grantType, "SAML_1") && (TextUtil.isNullOrEmpty(this.clientId) || TextUtil.isNullOrEmpty(this.clientSecret)))
      throw Errors.authentication("The OAuthClientId and OAuthClientSecret values must be specified."); 
  }

  public void setSettings(ConnectionSettings settings) {
    this.settings = settings;
  }
}
