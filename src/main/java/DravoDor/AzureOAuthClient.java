/*
 * Builds the Azure AD and ADFS OAuth 2.0 authorize, token, refresh and admin-consent URLs from
 * per-environment templates, fills them with the tenant or ADFS host, and sets the request
 * parameters and grant type for each auth scheme. The constructor reads the endpoint version and
 * either a scope (version 2.0) or a resource. It then fills the shared static URL arrays and picks
 * a first set of endpoints for the default tenant. loadSettings resolves tenant, resource, scheme
 * and ADFS host, and picks the endpoints again before handing off to the base class.
 * applyParameters writes the resource or scope parameters and settles grantType, which
 * validateCredentials reads to decide which client credentials are required.
 */
package DravoDor;

/**
 * AzureOAuthClient configures the OAuth2 endpoints and parameters for Azure AD.
 */
public class AzureOAuthClient extends OAuthAuthorizer {

  /**
   * URL templates whose {0} selectEndpoints replaces with the tenant or the ADFS host: index 0
   * serves endpoint versions other than 2.0, index 1 serves 2.0, and index 2 is the ADFS form.
   * These arrays are static, and every constructor call replaces them, so the last instance built
   * decides the templates that any later selectEndpoints call uses.
   */
  public static String[] AUTHORIZE_URLS = {
      "https://login.microsoftonline.com/{0}/oauth2/authorize",
      "https://login.microsoftonline.com/{0}/oauth2/v2.0/authorize",
      "{0}/adfs/oauth2/authorize"
  };
  public static String[] TOKEN_URLS = {
      "https://login.microsoftonline.com/{0}/oauth2/token",
      "https://login.microsoftonline.com/{0}/oauth2/v2.0/token",
      "{0}/adfs/oauth2/token"
  };
  public static String[] FALLBACK_TOKEN_URLS = {
      "https://login.microsoftonline.com/{0}/oauth2/token",
      "https://login.microsoftonline.com/{0}/oauth2/v2.0/token",
      "{0}/adfs/oauth2/token"
  };
  /**
   * Has no ADFS entry; selectEndpoints reads it only on the tenant path when useAdminConsent is
   * true.
   */
  public static String[] ADMIN_CONSENT_URLS = {
      "https://login.microsoftonline.com/{0}/adminconsent",
      "https://login.microsoftonline.com/{0}/v2.0/adminconsent"
  };

  public static String ADFS_SERVER_KEY = "ADFSServer";
  public static String API_VERSION_KEY = "ApiVersion";
  public static String INCLUDE_NAV_PROPS_KEY = "IncludeNavigationProperties";
  public static String AZURE_TENANT_KEY = "AzureTenant";
  public static String TENANT_KEY = "Tenant";
  public static String USE_DEPRECATED_TENANT_KEY = "UseDeprecatedTenant";

  public static String LOCALHOST_URL = "http://localhost:33333";

  public String adfsHost = null;
  public String azureResource = null;
  /**
   * Stays "common" unless loadSettings finds a non-empty tenant setting; applyParameters rejects
   * "common" for the client grant.
   */
  public String tenant = "common";
  public String scope = null;

  private String endpointVersion;
  private String authScheme;

  /**
   * When true, selectEndpoints uses ADMIN_CONSENT_URLS for authorizationUrl, and applyParameters
   * falls back to the CODE grant.
   */
  private boolean useAdminConsent = false;

  public AzureOAuthClient(String resource, PropertyBag settings) throws AuthException {
    super();

    // Read first because selectEndpoints, called at the end of the constructor, takes its template
    // index from it; only "2.0" (any case) selects index 1.
    endpointVersion = settings.getString("oauthendpointversion");
    oauthVersion = "2.0";

    String azureEnvironment = StringUtils.defaultIfEmpty((String) settings.getString("AzureEnvironment"), "GLOBAL");

    AUTHORIZE_URLS = new String[3];

    AUTHORIZE_URLS[0] = AudienceBuilder.authorizeUrl(azureEnvironment, "{0}", 1);
    AUTHORIZE_URLS[1] = AudienceBuilder.authorizeUrl(azureEnvironment, "{0}", 2);

    AUTHORIZE_URLS[2] = "{0}/adfs/oauth2/authorize";

    TOKEN_URLS = new String[3];

    TOKEN_URLS[0] = AudienceBuilder.tokenUrl(azureEnvironment, "{0}", 1);
    TOKEN_URLS[1] = AudienceBuilder.tokenUrl(azureEnvironment, "{0}", 2);
    TOKEN_URLS[2] = "{0}/adfs/oauth2/token";

    FALLBACK_TOKEN_URLS = new String[3];

    FALLBACK_TOKEN_URLS [0] = AudienceBuilder.tokenUrl(azureEnvironment, "{0}", 1);
    FALLBACK_TOKEN_URLS [1] = AudienceBuilder.tokenUrl(azureEnvironment, "{0}", 2);
    FALLBACK_TOKEN_URLS [2] = "{0}/adfs/oauth2/token";

    ADMIN_CONSENT_URLS = new String[2];
    ADMIN_CONSENT_URLS[0] = AudienceBuilder.adminConsentUrl(azureEnvironment, "{0}", 1);
    ADMIN_CONSENT_URLS[1] = AudienceBuilder.adminConsentUrl(azureEnvironment, "{0}", 2);

    // Here tenant is still "common" and adfsHost is null, so these first endpoints target the
    // common tenant until loadSettings selects them again.
    selectEndpoints();

    setErrorPaths(settings);

    // A 2.0 endpoint takes its scope from settings and leaves azureResource null, while any other
    // version keeps the resource argument; applyParameters sends the resource when it is set, and
    // the scope only otherwise.
    if (StringUtils.equalsIgnoreCase(endpointVersion, "2.0"))
      this.scope = settings.getString("scope");
    else
      azureResource = resource;
  }

  /**
   * This function provides a place for the API helpers to set e.g. the errormessagepath.
   * @param settings the settings to update
   */
  public static void setErrorPaths(PropertyBag settings) throws AuthException {
    settings.setNamed("errormessagepath", "/json/error_description");
    settings.setNamed("errorcodepath", "/json/error_codes");
  }

  /**
   * Pulls together all the possible settings.  The ones set from the connections have the highest priority.
   * @param request - the request holding the API connection
   * @param residualSettings the remaining settings
   * @throws AuthException
   */
  @Override
  protected void loadSettings(Request request, PropertyBag residualSettings)
      throws AuthException {
    RequestContext cnxn = (RequestContext)request.getAttribute("connection");
    // The inherited settings field wins when set; otherwise the connection stored under the
    // "connection" request attribute is wrapped.
    ConnectionSettings ourSettings = settings != null ? settings : new ConnectionPropsWrapper(cnxn);

    authScheme = ourSettings.getSetting("authscheme");
    if (!StringUtils.isNullOrEmpty(ourSettings.getSetting("AzureADResource")))
      azureResource = (String)ourSettings.getSetting("AzureADResource");

    // UseDeprecatedTenant defaults to true. Example: with Tenant "a" and AzureTenant "b", tenant
    // becomes "a"; with UseDeprecatedTenant "false" it becomes "b"; with neither setting it keeps
    // its previous value.
    boolean useDeprecated = StringUtils.toBoolean((String)residualSettings.getString(USE_DEPRECATED_TENANT_KEY), true);

    // pick the tenant setting from the modern AzureTenant setting unless the
    // deprecated tenant is actually set and configured to be used instead.
    if (!StringUtils.isNullOrEmpty((String)ourSettings.getSetting(TENANT_KEY)) && useDeprecated)
      tenant = (String)ourSettings.getSetting(TENANT_KEY);
    else if (!StringUtils.isNullOrEmpty((String)residualSettings.getString(TENANT_KEY)) && useDeprecated)
      tenant = (String)residualSettings.getString(TENANT_KEY);
    else if (!StringUtils.isNullOrEmpty((String)ourSettings.getSetting(AZURE_TENANT_KEY)))
      tenant = (String)ourSettings.getSetting(AZURE_TENANT_KEY);
    else if (!StringUtils.isNullOrEmpty((String)residualSettings.getString(AZURE_TENANT_KEY)))
      tenant = (String)residualSettings.getString(AZURE_TENANT_KEY);


    if (!StringUtils.isNullOrEmpty((String)ourSettings.getSetting(ADFS_SERVER_KEY)))
      adfsHost = StringUtils.normalize((String)ourSettings.getSetting(ADFS_SERVER_KEY), true);

    //If the tenant was set, we need to make sure to reset the endpoints.
    if (!StringUtils.isNullOrEmpty(tenant))
      selectEndpoints();

    // Runs after the endpoints are re-selected, so the base class loads its settings with the
    // tenant or ADFS URLs already in place.
    super.loadSettings(request, residualSettings);
  }

  /**
   * Applies the Azure specific parameters and sets the grant type
   * depending on the authentication scheme.
   * @param request - the request holding the API Connection
   * @param settings the PropertyBag of current settings
   */
  @Override
  protected void applyParameters(Request request, PropertyBag settings)
      throws AuthException {

    // A grant type already held in the field is kept; the granttype setting only fills an empty
    // field.
    if (grantType == null && !StringUtils.isNullOrEmpty(settings.getString("granttype")))
      grantType = settings.getString("granttype");

    // Each value is sent under both the oauthparam: and param: prefixes, and the scope is left out
    // entirely for the PASSWORD grant.
    if (!StringUtils.isNullOrEmpty(azureResource)) {
      settings.setValue("oauthparam:resource", azureResource);
      settings.setValue("param:resource", azureResource);
    } else if (!StringUtils.isNullOrEmpty(scope) && !StringUtils.equalsIgnoreCase(grantType, "PASSWORD")) {
      settings.setValue("oauthparam:scope", scope);
      settings.setValue("param:scope", scope);
    }

    // This local copy lets a per-request authscheme decide the AzureADOpenID check below.
    String authScheme = StringUtils.defaultIfEmpty((String) settings.getString("authscheme"), this.authScheme);

    super.applyParameters(request, settings);

    if (StringUtils.equalsIgnoreCase(authScheme, "AzureADOpenID"))
      settings.setValue("oauth_use_jwt", "false");

    settings.setValue("authscheme", "NONE");

    if (StringUtils.equalsIgnoreCase(this.authScheme, "AzureServicePrincipal")
        || StringUtils.equalsIgnoreCase(this.authScheme, "AzureServicePrincipalCert"))
      grantType = "CLIENT";
    //Only for the client credential grant type
    if (grantType != null && StringUtils.equalsIgnoreCase(grantType, "CLIENT")) {
      if (StringUtils.equalsIgnoreCase(endpointVersion, "2.0")) {
        if (!StringUtils.isNullOrEmpty(scope) && !scope.contains("/.default") && scope.indexOf("https://") > -1) {
          String[] scopes = StringUtils.split(this.scope, true, " ");

          for (int i = 0; i < scopes.length; i++) {
            if (scopes[i].indexOf("https://") == 0) {
              String host = StringUtils.getHost(scopes[i]);

              String appScope = "https://" + host + "/.default";

              settings.setValue("oauthparam:scope", appScope);
              settings.setValue("param:scope", appScope);
              break;
            }
          }
        }
        settings.setValue("other_options", " ");
      }


      // The client credential grant needs a concrete tenant, so the default "common" fails here.
      if (tenant.equals("common"))
        throw new AuthException("500", "When the client credential grant type, the Tenant must be specified!");
    }

    // This checks the field set in loadSettings, not the local per-request value. The service
    // principal schemes always force the client grant (set already above the client-grant block).
    if (StringUtils.equalsIgnoreCase(this.authScheme, "AzureServicePrincipal")
        || StringUtils.equalsIgnoreCase(this.authScheme, "AzureServicePrincipalCert")) {
      grantType = "CLIENT";
      settings.setValue("other_options", " ");
      // Service principal schemes also put grant_type "client" and other_options into the
      // settings, whatever the endpoint version.
      settings.setValue("grant_type","client");
    } else if (StringUtils.equalsIgnoreCase(this.authScheme,"AzurePassword")) {
      // Defaults to PASSWORD; a GrantType setting of SAML_1 (any case) is the only value that
      // replaces it.
      String grantType = "PASSWORD";
      String setGrant = settings.getString("GrantType");

      if (StringUtils.equalsIgnoreCase(setGrant, "SAML_1"))
        grantType = setGrant;
      this.grantType = grantType;
    } else if (this.grantType == null || useAdminConsent)
      this.grantType = "CODE";
  }

  /**
   * Selects the authorization and token endpoints for the tenant or the ADFS server.
   */
  private void selectEndpoints() {
    // Index 1 for endpoint version "2.0", 0 otherwise; it matters only on the tenant path, since
    // ADFS always uses index 2.
    int tokenUrlIndex = (StringUtils.equalsIgnoreCase(endpointVersion, "2.0") ? 1 : 0);

    if (!StringUtils.isNullOrEmpty(adfsHost)) {
      int index = 2;

      if (!(this.adfsHost.toLowerCase().startsWith("http:") || this.adfsHost.toLowerCase().startsWith("https:")))
        adfsHost = "https://" + adfsHost;

      authorizationUrl = StringUtils.format(AUTHORIZE_URLS[index], new String[] { adfsHost });
      accessTokenUrl = StringUtils.format(TOKEN_URLS[index], new String[] { adfsHost });
      refreshTokenUrl = StringUtils.format(FALLBACK_TOKEN_URLS[index], new String[] { adfsHost });
    } else {
      if (useAdminConsent)
        authorizationUrl = StringUtils.format(ADMIN_CONSENT_URLS[tokenUrlIndex], new String[]{tenant});
      else
        authorizationUrl = StringUtils.format(AUTHORIZE_URLS[tokenUrlIndex], new String[]{tenant});

      accessTokenUrl = StringUtils.format(TOKEN_URLS[tokenUrlIndex], new String[]{tenant});
      refreshTokenUrl = StringUtils.format(FALLBACK_TOKEN_URLS[tokenUrlIndex], new String[]{tenant});
    }
  }

  @Override
  protected void validateCredentials()
     throws AuthException {
    if (!StringUtils.isNullOrEmpty(jwtCertificate) || StringUtils.equalsIgnoreCase(grantType, "PASSWORD") || StringUtils.equalsIgnoreCase(grantType, "SAML_1")) {
      //If jwtCertificate is valid or we're in password mode, it doesn't matter if clientId or clientSecret are missing
    } else {
      // The AzureADPKCE scheme needs only a client id, and every other scheme needs both id and
      // secret; authScheme is the field set in loadSettings.
      boolean pkce = StringUtils.equalsIgnoreCase("AzureADPKCE", authScheme);

      if (pkce && StringUtils.isNullOrEmpty(clientId)) {
        throw ErrorFactory.create(ErrorCategory.OAUTH, "The OAuthClientId value must be specified.");
      } else if (!pkce && (StringUtils.isNullOrEmpty(clientId) || StringUtils.isNullOrEmpty(clientSecret))) {
        throw ErrorFactory.create(ErrorCategory.OAUTH, "The OAuthClientId and OAuthClientSecret values must be specified.");
      }
    }
  }

}
