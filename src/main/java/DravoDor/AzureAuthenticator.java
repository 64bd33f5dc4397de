/*
 * Builds the OAuth parameter bag for Azure sign-in. authenticate copies the request's properties
 * into a new bag and authenticateWithSettings wraps the request's connection attribute as
 * settings. configureAuthentication then fills in, in order, the Azure environment (GLOBAL when
 * unset), the OAuth settings, the JSON error paths, any password or SAML grant, and the OpenID
 * scope. buildJwtAssertion stands apart, reading certificate properties straight from the
 * connection.
 */
package DravoDor;

public class AzureAuthenticator {
  /**
   * Paths for an error's description and codes in a response; both are handed together to
   * StringUtils.setErrorPaths.
   */
  private static final String[] errorDescriptionPath = new String[] { "/json/error_description" };
  private static final String[] errorCodesPath = new String[] { "/json/error_codes" };

  public PropertyBag authenticate(Request request) throws AdoException {
    PropertyBag restConfig = request.createItem();
    StringUtils.copyProperties(request.getProperties(), restConfig, true);
    return this.authenticateWithSettings(request, restConfig);
  }

  public PropertyBag authenticateWithSettings(Request request, PropertyBag params) throws AdoException {
    ConnectionSettings settings = new ConnectionPropsWrapper((RequestContext)request.getAttribute("connection"));
    return this.configureAuthentication(request, params, settings);
  }

  public PropertyBag configureAuthentication(Request request, PropertyBag params, ConnectionSettings settings) throws AdoException {
    String azureEnvironment = StringUtils.defaultIfEmpty(settings.getProperty("AzureEnvironment"), "GLOBAL");
    params.setValue("AzureEnvironment", azureEnvironment);
    DataSourcePaths.copyOAuthSettings(params, settings.getRequestContext());
    StringUtils.setErrorPaths(params, errorDescriptionPath, errorCodesPath);
    // applyOpenIdOptions reads authscheme and scope from params before falling back to the
    // connection, so values already in the bag take precedence.
    this.applyPasswordGrant(request, params);
    this.applyOpenIdOptions(settings.getRequestContext(), params);
    return params;
  }

  /**
   * Each of these getters returns null; this class carries no fixed endpoint, scope or redirect of
   * its own.
   */
  public String getAuthorizationUrl() {
    return null;
  }

  public String getTokenUrl() {
    return null;
  }

  public String getScope() {
    return null;
  }

  public String getRedirectUri() {
    return null;
  }

  /** The resource the token is for; an Azure app names its own. */
  public String getResourceUrl() {
    return null;
  }

  /** No built-in app credentials here; an Azure app that carries its own gives them encoded. */
  public String getEncodedPrimary() {
    return null;
  }

  /**
   * Returns null, like getEncodedPrimary.
   */
  public String getEncodedSecondary() {
    return null;
  }

  /** No built-in app: the client id comes from OAuthClientId. */
  public String getDefaultClientId() {
    return null;
  }

  /** The prefix of the app's own settings; none here. */
  public String getSettingPrefix() {
    return null;
  }

  public void applyPasswordGrant(Request request, PropertyBag params) throws AdoException {
    ConnectionProps props = (ConnectionProps)request.getAttribute("connection");
    // Only the AzurePassword scheme sets a grant type; with any other scheme GrantType is left
    // untouched.
    if (StringUtils.equalsIgnoreCase(props.getProperty("authscheme"), "AzurePassword")) {
      PropertyBag claims = request.createItem();
      PropertyBag uriParts = request.createItem();
      // A separate bag holds the OAuth settings and user for the SAML lookup, so params changes
      // only after the lookup's outcome is known.
      DataSourcePaths.copyOAuthSettings(uriParts, props);
      uriParts.setValue("user", props.getProperty("user"));
      if (SamlAssertionHelper.tryGetAssertion(uriParts, claims, props)) {
        // An assertion was found: the SAML grant is used and the returned claims are copied into
        // params; otherwise the plain password grant.
        params.setValue("GrantType", "saml_1");
        StringUtils.copyProperties(claims, params, false);
      } else {
        params.setValue("GrantType", "password");
      }
    }
  }

  public void applyOpenIdOptions(ConnectionProps props, PropertyBag params) throws AdoException {
    String auth = StringUtils.defaultIfEmpty(params.getString("authscheme"), props.getProperty("authscheme"));
    boolean isOIDC = StringUtils.toBoolean(params.getString("UseOIDCProtocol"), false);
    // && binds tighter than ||: AzureADOpenID always qualifies, AzureAD only when UseOIDCProtocol
    // is true, with false as the default.
    if (StringUtils.equalsIgnoreCase(auth, "AzureADOpenID") || StringUtils.equalsIgnoreCase(auth, "AzureAD") && isOIDC) {
      if (StringUtils.isNullOrEmpty(props.getProperty(AzureOAuthClient.AZURE_TENANT_KEY))) {
        throw ErrorFactory.create((new ErrorBuilder.Builder()).message("When connecting using the AzureAD OpenID Authentication, the AzureTenant must be specified!").category(ErrorCategory.OAUTH).code(196611).build());
      } else {
        String scope;
        // Scope precedence: the bag's scope, then the connection's, then the default openid
        // offline_access.
        if (!StringUtils.isNullOrEmpty(params.getString("scope"))) {
          scope = params.getString("scope");
        } else if (!StringUtils.isNullOrEmpty(props.getProperty("scope"))) {
          scope = props.getProperty("scope");
        } else {
          scope = "openid offline_access";
        }

        params.setValue("scope", scope);
        // The OpenID path also switches the bag to the 2.0 endpoint version.
        params.setValue("oauthendpointversion", "2.0");
      }
    }
  }

  /**
   * The certificate's thumbprint, Base64url-encoded, that OAuthAuthenticator sends as the JWT's
   * x5t header, from the certificate properties. A missing OAuthJWTSubject becomes "*".
   */
  public static String buildJwtAssertion(ConnectionProps props) throws AdoException {
    int certType = StringUtils.parseCertType(props.getProperty("OAuthJWTCertType"));
    String cert = props.getProperty("oauthjwtcert");
    String password = props.getProperty("OAuthJWTCertPassword");
    String sub = StringUtils.defaultIfEmpty(props.getProperty("OAuthJWTSubject"), "*");
    JwtBuilder jwtBuilder = null;
    // A missing certificate is an error whose message depends on the scheme:
    // AzureServicePrincipalCert gets its own, every other scheme the general one.
    if (StringUtils.isNullOrEmpty(cert)) {
      if (StringUtils.equalsIgnoreCase(props.getProperty("authscheme"), "AzureServicePrincipalCert")) {
        throw ErrorFactory.create((new ErrorBuilder.Builder()).message("The OAuthJWTCert connection property is required to connect with the AzureServicePrincipalCert auth scheme.").category(ErrorCategory.OAUTH).code(196610).build());
      } else {
        throw ErrorFactory.create((new ErrorBuilder.Builder()).message("To connect with Azure AD Certificate Authentication, JWT connection properties are required.").category(ErrorCategory.OAUTH).code(196611).build());
      }
    } else {
      jwtBuilder = new JwtBuilder();
      jwtBuilder.setMode(JwtBuilder.MODE_THUMBPRINT);
      // Without a password the certificate is loaded with an empty password and the
      // UseInternalSecurityAPI=true option; with one, through the plain setter.
      if (StringUtils.isNullOrEmpty(password)) {
        jwtBuilder.setCertificateWithOptions(certType, cert, "", sub, "UseInternalSecurityAPI=true");
      } else {
        jwtBuilder.setCertificate(certType, cert, password, sub);
      }

      // The hex thumbprint is turned into bytes, encoded, and returned as text.
      return StringUtils.toText(StringUtils.hexToBase64Url(StringUtils.toBytes(jwtBuilder.build())));
    }
  }
}
