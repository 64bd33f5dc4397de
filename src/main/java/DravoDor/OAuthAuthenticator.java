/*
 * Obtains OAuth access tokens for Azure-style authentication schemes. Both entry points feed
 * runOAuthFlow: authenticate sends an interactive request, and getAccessToken runs a
 * non-interactive request and returns the token string. runOAuthFlow fills one shared parameter
 * bag in place with the resource, prompt, client id, scope, callback flag, SAML assertion and JWT
 * claims, then sends it. Managed identity skips all of that, while the two service principal
 * schemes need a tenant. addJwtParams adds the fields for a certificate-signed client assertion
 * and requires a tenant for its audience.
 */
package DravoDor;

public class OAuthAuthenticator implements Authenticator {
   @Override
   public void execute(Request request) throws AuthException {
   }

   /**
    * Interactive entry point: it takes the parameters from the authenticator, reads the request's
    * connection attribute and uses the authenticator's resource URL. The result of runOAuthFlow is
    * dropped, because it is null whenever interactive is true.
    */
   public void authenticate(Request request, AzureAuthenticator authenticator) throws AuthException {
      PropertyBag params = authenticator.authenticate(request);
      ConnectionProps props = (ConnectionProps)request.getAttribute("connection");
      String resource = this.getResourceUrl(props, authenticator);
      // The connection attribute is cast to RequestContext for the wrapper, so it must be one.
      this.runOAuthFlow(request, authenticator, params, new ConnectionPropsWrapper((RequestContext)props), resource, true);
   }

   /**
    * Mutates params in place before each send. With interactive true the request is sent and null
    * is returned. Otherwise the OAuthAccessToken of the first returned item is the result, and an
    * empty result raises an error.
    */
   public String runOAuthFlow(Request request, AzureAuthenticator authenticator, PropertyBag params, ConnectionSettings settings, String resource, boolean interactive) throws AuthException {
      String authScheme = settings.getProperty("authscheme");
      PropertyBag[] tokens;
      String grantType;
      // Managed identity only adds Resource to the parameters; none of the grant, prompt or JWT
      // handling below applies to it.
      if (StringUtils.equalsIgnoreCase(authScheme, "AzureMSI")) {
         params.setValue("Resource", resource);
         if (interactive) {
            request.send(new TokenRequest(), params);
            return null;
         } else {
            tokens = request.executeOperation(new TokenRequest(), params);
            if (tokens.length > 0) {
               return tokens[0].getString("OAuthAccessToken");
            } else {
               throw ErrorFactory.create((new ErrorBuilder.Builder()).message("Unable to retrieve access token.").category(ErrorCategory.OAUTH).code(196612).build());
            }
         }
      } else if (!StringUtils.equalsIgnoreCase("AzureServicePrincipal", authScheme) && !StringUtils.equalsIgnoreCase("AzureServicePrincipalCert", authScheme) || !StringUtils.isNullOrEmpty(settings.getProperty(AzureOAuthClient.AZURE_TENANT_KEY))) {
         // Reached for any scheme other than the two service principal ones, or for those when a
         // tenant is set; e.g. AzureServicePrincipalCert with an empty tenant falls to the error
         // at the end. A grant type in params wins over the OAuthGrantType setting.
         grantType = params.getString("GrantType");
         if (StringUtils.isNullOrEmpty(grantType)) {
            grantType = settings.getProperty("OAuthGrantType");
         }

         // Every grant except REFRESH gets a lowercased prompt, select_account when none is given;
         // e.g. a prompt of Login is sent as login.
         if (!StringUtils.equalsIgnoreCase(grantType, "REFRESH")) {
            String prompt = params.getString("prompt");
            if (StringUtils.isNullOrEmpty(prompt)) {
               prompt = "select_account";
            }

            params.setValue("param:prompt", prompt.toLowerCase());
         }

         // CLIENT needs a tenant even under schemes that passed the branch test above.
         if (StringUtils.equalsIgnoreCase(grantType, "CLIENT") && StringUtils.isNullOrEmpty(settings.getProperty(AzureOAuthClient.AZURE_TENANT_KEY))) {
            throw ErrorFactory.create((new ErrorBuilder.Builder()).format("When using CLIENT OAuthGrantType, the {0} must be specified!", new Object[]{AzureOAuthClient.AZURE_TENANT_KEY}).category(ErrorCategory.OAUTH).code(196611).build());
         } else {
            AzureOAuthClient client = new AzureOAuthClient(resource, params);
            // CLIENT, SAML_1 and password grants do not take the authenticator's setting prefix or
            // scope. SAML_1 and password get the authenticator's default client id only when
            // neither params nor the settings name one.
            if (!StringUtils.isNullOrEmpty(grantType) && (StringUtils.equalsIgnoreCase(grantType, "CLIENT") || StringUtils.equalsIgnoreCase(grantType, "SAML_1") || StringUtils.equalsIgnoreCase(grantType, "password"))) {
               if ((StringUtils.equalsIgnoreCase(grantType, "SAML_1") || StringUtils.equalsIgnoreCase(grantType, "password")) && StringUtils.isNullOrEmpty(params.getString("oauthclientid")) && StringUtils.isNullOrEmpty(settings.getProperty("oauthclientid"))) {
                  params.setValue("oauthclientid", authenticator.getDefaultClientId());
               }
            } else {
               // Any other grant, including an empty one, takes the authenticator's setting
               // prefix.
               client.settingPrefix = authenticator.getSettingPrefix();
               // An authenticator without a scope of its own keeps the one of the parameters.
               client.scope = StringUtils.defaultIfEmpty(authenticator.getScope(), client.scope);
            }

            // iscdataapp is read first, with UseCDataCallback and then false as the fallback.
            client.useCDataCallback = StringUtils.toBoolean(params.getString("iscdataapp"), StringUtils.toBoolean(params.getString("UseCDataCallback"), false));
            // Such a client's token requests report to the authenticator when it listens to connection events.
            request.setAttribute("events", client.useCDataCallback && authenticator instanceof ConnectionEvents ? authenticator : null);
            // The logger attribute is null when the settings carry no request context.
            request.setAttribute("logger", settings.getRequestContext() == null ? null : settings.getRequestContext().getLogger());
            if (StringUtils.equalsIgnoreCase(grantType, "SAML_1")) {
               // SAML_1 copies user and password from the settings only into empty parameter
               // slots. It then fetches a WS-Trust assertion, which is sent Base64-encoded as the
               // verifier, and an empty assertion ends the flow with an error.
               if (StringUtils.isNullOrEmpty(params.getString("user")) && !StringUtils.isNullOrEmpty(settings.getProperty("user"))) {
                  params.setValue("user", settings.getProperty("user"));
               }

               if (StringUtils.isNullOrEmpty(params.getString("password")) && !StringUtils.isNullOrEmpty(settings.getProperty("password"))) {
                  params.setValue("password", settings.getProperty("password"));
               }

               String assertion = SamlAssertionHelper.getAssertion(params, params, settings.getRequestContext());
               if (StringUtils.isNullOrEmpty(assertion)) {
                  throw ErrorFactory.create((new ErrorBuilder.Builder()).message("Failed to get ws-trust assertion.").category(ErrorCategory.OAUTH).code(196612).build());
               }

               params.setValue("verifier", StringUtils.base64Encode(assertion));
            }

            // The three JWT time settings are copied on every call, so in test mode addJwtParams
            // can read the fixed not-before time from params.
            params.setValue("OAuthJWTNotBeforeTime", settings.getProperty("OAuthJWTNotBeforeTime"));
            params.setValue("OAuthJWTIssuedAt", settings.getProperty("OAuthJWTIssuedAt"));
            params.setValue("OAuthJWTExpiration", settings.getProperty("OAuthJWTExpiration"));
            // && binds tighter than ||. So OAUTHJWT and AzureServicePrincipalCert always get JWT
            // parameters, while the listed schemes get them only when oauthjwtcert is set.
            if (StringUtils.equalsIgnoreCase(authScheme, "OAUTHJWT") || StringUtils.equalsIgnoreCase(authScheme, "AzureServicePrincipalCert") || StringUtils.contains(new String[]{"AzureServicePrincipal", "AzureAd", "oauth", "auto", "AzureADOpenID"}, authScheme) && !StringUtils.isNullOrEmpty(settings.getProperty("oauthjwtcert"))) {
               addJwtParams(settings.getRequestContext(), params);
            }

            if (interactive) {
               client.sendAuthorizationRequest(request, params);
               return null;
            } else {
               // Only the token path hands the settings to the client before sending.
               client.setSettings(settings);
               tokens = client.sendRequestForResults(request, params);
               if (tokens.length > 0) {
                  return tokens[0].getString("OAuthAccessToken");
               } else {
                  throw ErrorFactory.create((new ErrorBuilder.Builder()).message("Unable to retrieve access token.").category(ErrorCategory.OAUTH).code(196612).build());
               }
            }
         }
      } else {
         throw ErrorFactory.create((new ErrorBuilder.Builder()).format("When connecting with {0} Authentication, the {1} must be specified!", authScheme, AzureOAuthClient.AZURE_TENANT_KEY).category(ErrorCategory.OAUTH).code(196611).build());
      }
   }

   /**
    * Non-interactive entry point: it starts from a fresh parameter item configured by a new
    * AzureAuthenticator. The resource comes from the AzureResource setting rather than from the
    * authenticator, and the call returns the access token string.
    */
   public String getAccessToken(ConnectionSettings settings, Request request) throws AuthException {
      PropertyBag params = request.createItem();
      AzureAuthenticator authenticator = new AzureAuthenticator();
      authenticator.configureAuthentication(request, params, settings);
      return this.runOAuthFlow(request, authenticator, params, settings, settings.getProperty("AzureResource"), false);
   }

   /**
    * Fills params for an RS256-signed client assertion. The header carries an extra x5t value, and
    * the claims nbf, jti and sub sit at indexes 0 to 2 of parallel name and value lists. The
    * issuer also serves as client_id, and the audience is the tenant's token URL.
    */
   private static void addJwtParams(ConnectionProps props, PropertyBag params) throws AuthException {
      // The issuer is OAuthJWTIssuer when set and the client id otherwise; it also becomes the sub
      // claim and client_id.
      String issuer = StringUtils.firstNonEmpty(props.getProperty("OAuthJWTIssuer"), props.getProperty("oauthclientid"));
      String authScheme = props.getProperty("authscheme");
      // Recorded HTTP test runs need fixed claim values.
      boolean testMode = !StringUtils.isNullOrEmpty(props.getProperty("HTTPTestFile")) || !StringUtils.isNullOrEmpty(props.getProperty("GenerateHTTPTestFile"));
      params.setValue("jwt_signature_algorithm", "RS256");
      params.setValue("jwt_extraHeaderParams", "x5t");
      params.setValue("jwt_extraHeaderParamsValue", AzureAuthenticator.buildJwtAssertion(props));
      // Outside test mode nbf is the current time in whole seconds; e.g. a clock reading of
      // 1234567 ms gives 1234.
      String notBefore = testMode ? params.getString("OAuthJWTNotBeforeTime") : Clock.now().getTime() / 1000L + "";
      params.setValueAt("jwt_extraClaimParams", "nbf", 0);
      params.setValueAt("jwt_extraClaimParamsValue", notBefore, 0);
      // A fixed jti keeps recorded test runs repeatable, and otherwise each assertion gets a new
      // GUID.
      String jwtId = testMode ? "offline-test-guid" : StringUtils.newGuid();
      params.setValueAt("jwt_extraClaimParams", "jti", 1);
      params.setValueAt("jwt_extraClaimParamsValue", jwtId, 1);
      params.setValueAt("jwt_extraClaimParams", "sub", 2);
      params.setValueAt("jwt_extraClaimParamsValue", issuer, 2);
      params.setValue("jwt_assertion_name", "client_assertion");
      params.setValue("jwt_cert_subject", StringUtils.firstNonEmpty(props.getProperty("OAuthJWTSubject"), "*"));
      params.setValue("jwt_issuer", issuer);
      params.setValue("param:client_id", issuer);
      params.setValue("param:client_assertion_type", "urn:ietf:params:oauth:client-assertion-type:jwt-bearer");
      String grantType = StringUtils.firstNonEmpty(params.getString("GrantType"), props.getProperty("oauthgranttype"));
      // CLIENT or one of the listed schemes selects client credentials, and CODE or AzureAD is
      // rejected. Any other combination leaves grant_type as params already had it.
      if (StringUtils.equalsIgnoreCase(grantType, "CLIENT") || StringUtils.contains(new String[]{"AzureServicePrincipal", "AzureServicePrincipalCert", "OAuthJWT"}, authScheme)) {
         params.setValue("param:grant_type", "client_credentials");
      } else if (StringUtils.equalsIgnoreCase(grantType, "CODE") || StringUtils.equalsIgnoreCase(authScheme, "AzureAD")) {
         throw ErrorFactory.create((new ErrorBuilder.Builder()).message("Azure AD certificate authentication is not supported for Authorization Code grant type. Set AuthScheme to AzureServicePrincipalCert to use certificate authentication with the Client Credentials grant type.").category(ErrorCategory.OAUTH).code(327683).build());
      }

      // The audience depends on the tenant, so a missing tenant is an error here as well.
      String tenant = props.getProperty(AzureOAuthClient.AZURE_TENANT_KEY);
      if (StringUtils.isNullOrEmpty(tenant)) {
         throw ErrorFactory.create((new ErrorBuilder.Builder()).message("When connecting with Azure AD Certificate Authentication, the AzureTenant must be specified!").category(ErrorCategory.OAUTH).code(196611).build());
      } else {
         // Endpoint version 2 is used only when OAuthEndpointVersion equals 2.0 ignoring case,
         // otherwise 1; e.g. a value of 2 picks 1. The environment defaults to GLOBAL.
         params.setValue("jwt_audience", AudienceBuilder.tokenUrl(StringUtils.firstNonEmpty(props.getProperty("AzureEnvironment"), "GLOBAL"), tenant, StringUtils.equalsIgnoreCase(params.getString("OAuthEndpointVersion"), "2.0") ? 2 : 1));
      }
   }

   /**
    * Ignores props and returns the authenticator's own resource URL.
    */
   public String getResourceUrl(ConnectionProps props, AzureAuthenticator authenticator) {
      return authenticator.getResourceUrl();
   }

   @Override
   public String getName() {
      return "";
   }
}
