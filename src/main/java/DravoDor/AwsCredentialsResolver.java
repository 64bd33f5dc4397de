package DravoDor;

import java.net.URISyntaxException;
import java.util.Vector;

import DravoDor.CredentialsFile.Profile;

/**
 * Resolves, fetches, and stores AWS credentials from a variety of sources (settings, configuration files, providers).
 */
public class AwsCredentialsResolver {

	/* Optional configuration settings that are copied to the request context during execution */
	private static final String[] sessionKeys = {
			"MfaSerialNumber", "MfaToken", "TemporaryTokenDuration", "AwsExternalId",
			"AWSWebIdentityToken", "PageSize", "Timeout", "Location", "hidingrequest", "hidingresponse"};

	/* Connection settings that specify the AWS credentials */
	private static final String[] credentialKeys = {"AccessKey", "SecretKey", "Region", "RoleARN", "PrincipalARN", "UseVirtualHosting"};

	/* Lock guarding concurrent refreshes of EC2 and Cognito credentials */
	private static final Object ec2Lock = new Object();

	/**
	 * Retrieves the latest AWS credentials using the authentication details specified in a connection properties. If the AuthScheme is
	 * Ec2Roles the service will fetch the latest credentials saved on the instance.
	 *
	 * Use this method instead of {@link #resolveCredentialsFromRequest} when you do not have a RequestContext.
	 *
	 * @param params
	 * 		A keystore which may receive new credential values.
	 * @param connSettings
	 * 		An object representing the connection properties and settings of a connection.
	 * @throws AuthException
	 * 		Thrown for authentication errors when retrieving AWS credentials.
	 */
	public static void resolveCredentials(PropertyBag params, ConnectionSettings connSettings) throws AuthException {
		SettingsCopier.copy(params, connSettings.getRequestContext());
		applyCredentials(params, connSettings);
	}

	/**
	 * Retrieves the latest AWS credentials using the authentication details specified in a connection properties. If the AuthScheme is
	 * Ec2Roles the service will fetch the latest credentials saved on the instance.
	 *
	 * @param params
	 * 		A keystore which may receive new credential values.
	 * @param requestContext
	 * 		An object representing the connection properties and settings of the request context that is currently executing.
	 * @throws AuthException
	 * 		Thrown for authentication errors when retrieving AWS credentials.
	 */
	public static void resolveCredentialsFromRequest(PropertyBag params, RequestContext requestContext) throws AuthException {

		ConnectionSettings connProps = new ConnectionPropsWrapper(requestContext);
		applyCredentials(params, connProps);
	}

	/**
	 * Copies the AWS credentials into connection properties and other request settings.
	 */
	public static void applyCredentials(PropertyBag params, ConnectionSettings connSettings) throws AuthException {

		String authScheme = connSettings.getString("authscheme");
		// May throw when the named profile is missing. A null result means no credentials file
		// applies, so every later lookup falls back to connection settings.
		Profile config = loadProfile(connSettings);

		/* Copy the user provided credentials into the request context */
		for (String credentialKey : credentialKeys) {
			// The AWS-prefixed setting (e.g. AWSAccessKey) is copied under the plain key
			// (AccessKey). The profile is passed as null, so it is not consulted under the
			// prefixed name.
			copySettingAs(connSettings, null, params, "AWS" + credentialKey, credentialKey);
			// The profile and the unprefixed connection setting are tried only when the prefixed
			// copy left the key empty. Neither step clears a value already in params.
			if (StringUtils.isEmpty(params.getString(credentialKey))) {
				copySettingAs(connSettings, config, params, credentialKey, credentialKey);
			}
		}

		/* Copy the session settings into the request context */
		for (String key : sessionKeys) {
			// A non-empty profile value wins over the connection setting with the same name.
			copySetting(connSettings, config, params, key);
		}

		/* Process the overrides for the STS endpoint */
		String endpoint = StringUtils.defaultIfEmpty(connSettings.getString("STSEndpointOverride"), null);
		if (endpoint != null) {
			endpoint = AwsCredentialsResolver.ensureScheme(endpoint, "https://");
		}
		params.setValue("STSEndpointOverride", endpoint);

		/* Copy the tokens required for Keycloak authentication */
		if (StringUtils.equalsIgnoreCase(authScheme, "Keycloak")) {
			// This must stay before the scheme checks below, because isUseWebIdentityCredentials
			// reads this flag from params.
			params.setValue("UseWebIdentityCredentials", "true");
			copySettingAs(connSettings, null, params, "oauthaccesstoken", "AWSWebIdentityToken");
		}

		/* Copy the role session name settings to be used when assuming a role. */
		if (!StringUtils.isEmpty(connSettings.getString("_role_session_name"))) {
			params.setValue("_role_session_name", connSettings.getString("_role_session_name"));
		}

		/* Register a filter matching responses whose /json/__type contains "ExpiredTokenException". */
		String[] fieldNames = new String[0];
		String[] altFieldNames = new String[0];
		String[] pathNames = new String[] { "/json/__type" };
		String[] containString = new String[] { "ExpiredTokenException" };
		StringUtils.addRetryRules(params, fieldNames, altFieldNames, pathNames, containString, "CONTAINS");

		/* Identify the identity provider (if any). */
		IdentityProvider identityProvider = IdentityProviderDetector.detect(connSettings);

		/* If the UseOriginalCredentials connection setting is enabled, do not fetch new credentials automatically. */
		boolean useOriginalCredentials = StringUtils.toBoolean(params.getString("UseOriginalCredentials"), false);

		/* Fetch and save new EC2 or web identity credentials */
		boolean isUseEC2Roles =
				StringUtils.equalsIgnoreCase(authScheme, "AwsEC2Roles") || getBooleanSetting(connSettings, config, "UseEC2Roles", false);
		// Reads params rather than connSettings, so the Keycloak flag set above enables this path.
		boolean isUseWebIdentityCredentials =
				StringUtils.equalsIgnoreCase(authScheme, "AwsWebIdentity") || StringUtils.toBoolean(params.getString("UseWebIdentityCredentials"), false);
		// EC2/web identity is checked first, so it wins over SAML providers, Cognito and key-based
		// settings. If both flags are set, the EC2 role provider is chosen.
		if (isUseEC2Roles || (isUseWebIdentityCredentials)) {
			boolean requiresRole = requiresRoleCredentials(connSettings);
			boolean hasSessionToken = !StringUtils.isEmpty(connSettings.getString("_sessiontoken"));

			// Nothing is fetched here. The cached _accesskey/_secretkey/_sessiontoken are copied
			// into params by the restore block at the end of this method.
			if (!useOriginalCredentials && requiresRole && hasSessionToken) {
				/* A Role is required and a session token is already cached, so nothing is fetched here. */
			}
			else {
				params.setValue("Ec2Credentials", "true");

				StsCredentialsProvider credentialsProvider;
				if (isUseEC2Roles) {
					credentialsProvider = new Ec2RoleCredentialsProvider();
				}
				else {
					credentialsProvider = new WebIdentityCredentialsProvider();
				}
				fetchEc2Credentials(connSettings, params, credentialsProvider);
			}
		}

		/* Retrieve and save new credentials for SAML identity providers */
		else if (identityProvider == IdentityProvider.OKTA ||
				identityProvider == IdentityProvider.ADFS ||
				identityProvider == IdentityProvider.AZURE_AD ||
				identityProvider == IdentityProvider.PING_FEDERATE) {

			String ttl = getSetting(connSettings, config, "TemporaryTokenDuration");
			if (!StringUtils.isEmpty(ttl)) {
				params.setValue("Duration", getSetting(connSettings, config, "TemporaryTokenDuration"));
			}

			params.setValue("TemporaryCredentials", "true");
			resolveSamlCredentials(connSettings, params);
		}

		/* Retrieve and save new credentials for Amazon Cognito */
		else if (StringUtils.equalsIgnoreCase(authScheme, "AwsCognitoBasic") || StringUtils.equalsIgnoreCase(authScheme, "AwsCognitoSrp")) {
			// Cognito credentials are stored only in connSettings. They reach params through the
			// restore block below, which is skipped when UseOriginalCredentials is true.
			fetchCognitoCredentials(connSettings);
		}

		else if (StringUtils.equalsIgnoreCase(authScheme, "AwsDataZoneIDC")) {
			// nothing to copy for this scheme
		}

		/* Otherwise use the access key, secret key and optional session settings */
		else {
			// The user and password settings fill the keys only when they are still empty.
			// AwsIAMRolesAnywhere is the one scheme that may continue with no keys.
			boolean isAwsIAMRolesAnywhereScheme = StringUtils.equalsIgnoreCase(authScheme, "AwsIAMRolesAnywhere");
			if (StringUtils.isEmpty(params.getString("AccessKey")) && !StringUtils.isEmpty(connSettings.getString("user"))) {
				params.setValue("AccessKey", connSettings.getString("user"));
			}
			else if (StringUtils.isEmpty(params.getString("AccessKey")) && !isAwsIAMRolesAnywhereScheme) {
				throw ErrorFactory.create(ErrorCategory.AWS, "An Access Key must be specified.");
			}

			if (StringUtils.isEmpty(params.getString("SecretKey")) && !StringUtils.isEmpty(connSettings.getString("password"))) {
				params.setValue("SecretKey", connSettings.getString("password"));
			}
			else if (StringUtils.isEmpty(params.getString("SecretKey")) && !isAwsIAMRolesAnywhereScheme) {
				throw ErrorFactory.create(ErrorCategory.AWS, "A Secret Key must be specified.");
			}

			// SecurityToken takes precedence over AwsSessionToken. Either one marks the
			// credentials as temporary.
			if (!StringUtils.isEmpty(getSetting(connSettings, config, "SecurityToken"))) {
				params.setValue("SecurityToken", getSetting(connSettings, config, "SecurityToken"));
				params.setValue("TemporaryCredentials", "true");
			}
			else if (!StringUtils.isEmpty(connSettings.getString("AwsSessionToken"))) {
				params.setValue("SecurityToken", getSetting(connSettings, config, "AwsSessionToken"));
				params.setValue("TemporaryCredentials", "true");
			}

			if (!StringUtils.isEmpty(getSetting(connSettings, config, "MfaSerialNumber"))) {
				params.setValue("MfaSerial", getSetting(connSettings, config, "MfaSerialNumber"));
			}

			if (!StringUtils.isEmpty(getSetting(connSettings, config, "MfaToken"))) {
				params.setValue("MfaToken", getSetting(connSettings, config, "MfaToken"));
			}

			if (!StringUtils.isEmpty(getSetting(connSettings, config, "TemporaryTokenDuration"))) {
				params.setValue("Duration", getSetting(connSettings, config, "TemporaryTokenDuration"));
			}
		}

		/* Save the ServerSideEncryption connection setting */
		if (!StringUtils.isEmpty(connSettings.getString("ServerSideEncryption"))) {
			params.setValue("ServerSideEncryption", connSettings.getString("ServerSideEncryption"));
		}

		/* Restore cached credentials that were assumed or fetched */
		if (!useOriginalCredentials) {
			if (!StringUtils.isEmpty(connSettings.getString("_accesskey"))) {
				params.setValue("AccessKey", connSettings.getString("_accesskey"));
			}
			if (!StringUtils.isEmpty(connSettings.getString("_secretkey"))) {
				params.setValue("SecretKey", connSettings.getString("_secretkey"));
			}
			if (!StringUtils.isEmpty(connSettings.getString("_sessiontoken"))) {
				params.setValue("SecurityToken", connSettings.getString("_sessiontoken"));
			}
		}
	}

	/**
	 * Loads the profile named by AWSCredentialsFileProfile (default "default") from the configured credentials file. If no file is
	 * configured and the AuthScheme is AWSCredentialsFile, ~/.aws/credentials is used. Returns null when no file is available.
	 *
	 * @throws AuthException
	 * 		Thrown when the profile is not found in the credentials file.
	 */
	public static Profile loadProfile(ConnectionSettings connSettings) throws AuthException {

		String credentialsPath = connSettings.getString("AWSCredentialsFile");
		String authScheme = connSettings.getString("authscheme");

		// The default path is used only when no file is configured and the scheme is
		// AWSCredentialsFile. With an empty user.home the name stays empty and null is returned.
		if (StringUtils.isEmpty(credentialsPath) && StringUtils.equalsIgnoreCase(authScheme, "AWSCredentialsFile")) {
			String fname = StringUtils.getSystemProperty("user.home", null);
			if (!StringUtils.isEmpty(fname)) {
				if (fname.indexOf("/") > -1) {
					fname += fname.endsWith("/") ? "" : "/";
					fname += ".aws/credentials";
				}
				else {
					fname += fname.endsWith("\\") ? "" : "\\";
					fname += ".aws\\credentials";
				}
			}

			credentialsPath = fname;
		}
		if (!StringUtils.isEmpty(credentialsPath)) {
			String profileName = StringUtils.defaultIfEmpty(connSettings.getString("AWSCredentialsFileProfile"), "default");
			CredentialsFile credentialsFile = new CredentialsFile(credentialsPath);
			// A missing profile is an error even for the default path, so a file without a
			// "default" profile fails unless AWSCredentialsFileProfile names one.
			if (!credentialsFile.getProfiles().containsKey(profileName)) {
				ErrorBuilder err = new ErrorBuilder("Couldn't find any configurations for profile [" + profileName + "].");
				throw ErrorFactory.create(err);
			}
			return credentialsFile.getProfiles().get(profileName);
		}
		return null;
	}

	/* Returns a string setting from the specified profile, using the connection setting if the profile is null  */
	private static String getSetting(ConnectionSettings connSettings, Profile config, String key) {

		// A profile value wins whenever it is non-null, even when it is empty. copySettingAs
		// instead skips empty profile values.
		if (config != null && config.getValue(key) != null) {
			return config.getValue(key);
		}
		return connSettings.getString(key);
	}

	/* Returns a boolean setting from the specified profile, using the connection setting if the profile is null */
	private static boolean getBooleanSetting(ConnectionSettings connSettings, Profile config, String key, boolean defaultValue) throws AuthException {

		if (config != null && config.getValue(key) != null) {
			return StringUtils.toBoolean(config.getValue(key), defaultValue);
		}
		return connSettings.getBoolean(key, defaultValue);
	}

	/* Copies the specified configuration and connection setting into a provider, preferring the configuration setting if not null */
	private static void copySetting(ConnectionSettings connSettings, Profile config, PropertyBag params, String key)
			throws AuthException {

		copySettingAs(connSettings, config, params, key, key);
	}

	/* Copies the specified setting into a provider, preferring the configuration setting if not null */
	private static void copySettingAs(ConnectionSettings connSettings, Profile config, PropertyBag params, String key, String asKey)
			throws AuthException {

		if (config != null && !StringUtils.isEmpty(config.getValue(key))) {
			params.setValue(asKey, config.getValue(key));
		}
		else if (!StringUtils.isEmpty(connSettings.getString(key))) {
			params.setValue(asKey, connSettings.getString(key));
		}
	}

	/* Upserts an instances credentials into the connection state */
	private static void fetchEc2Credentials(ConnectionSettings connSettings, PropertyBag params,
											StsCredentialsProvider credentialsProvider) throws AuthException {

		/* Check the connection properties for saved credentials */
		if (needsRefresh(connSettings)) {
			// Double-checked refresh: another thread may have refreshed while this one waited. The
			// lock is shared with the Cognito refresh, so the two never run at the same time.
			synchronized (ec2Lock) {
				if (needsRefresh(connSettings)) {
					String originalKeepAlive = params.getString("usehttpkeepalive");
					// Keep-alive is off only for the credential request. It is restored only when
					// a value existed before; otherwise it stays "false".
					params.setValue("usehttpkeepalive", "false");
					credentialsProvider.configure(connSettings.getRequestContext(), params);
					if (!StringUtils.isEmpty(originalKeepAlive)) {
						params.setValue("usehttpkeepalive", originalKeepAlive);
					}
					// Throws before anything is stored, so a failed fetch leaves the previous
					// cache untouched.
					if (StringUtils.isEmpty(credentialsProvider.getSessionToken())) {
						throw ErrorFactory.create(ErrorCategory.AWS, "Unable to get Amazon EC2 credentials. Please make sure a Role is configured.");
					}
					connSettings.setValue("_accesskey", credentialsProvider.getAccessKeyId());
					connSettings.setValue("_secretkey", credentialsProvider.getSecretAccessKey());
					connSettings.setValue("_sessiontoken", credentialsProvider.getSessionToken());
					connSettings.setValue("_expires", credentialsProvider.getExpiration());
				}
			}
		}

		/* Copy the credentials into the request */
		params.setValue("AccessKey", connSettings.getString("_accesskey"));
		params.setValue("SecretKey", connSettings.getString("_secretkey"));
		params.setValue("SecurityToken", connSettings.getString("_sessiontoken"));
	}

	/* Returns true if temporary Role credentials are required to complete execution of the current request */
	public static boolean requiresRoleCredentials(ConnectionSettings connSettings) {

		/* Do not apply Role based credentials for specific schemes. */
		String scheme = StringUtils.defaultIfEmpty(connSettings.getString("authscheme"), "").toLowerCase();

		// Okta and ADFS schemes never use role credentials, even when a Role ARN is set.
		if (StringUtils.containsAny(new String[] { "awsokta", "awsadfs" }, scheme, true)) {
			return false;
		}

		if (StringUtils.equalsIgnoreCase("AwsDataZoneIDC", scheme)) {
			return true;
		}

		// A detection failure is treated the same as having no identity provider.
		try {
			IdentityProvider identityProvider = IdentityProviderDetector.detect(connSettings);
			if (identityProvider != IdentityProvider.NONE) {
				return false;
			}
		}
		catch (AuthException e) {
			/* Ignore missing authentication properties. */
		}

		/* Load the credentials file (if any) */
		Profile config = null;
		// Profile errors are ignored here, so only connection settings are used for the Role ARN.
		try {
			config = loadProfile(connSettings);
		}
		catch (AuthException ex) {
			/* Ignore missing configuration files or profiles. */
		}

		String roleArnKey = "AWSRoleARN";
		// AWSRoleARN (profile first, then connection) is tried before the connection RoleARN
		// setting.
		boolean hasRole = !StringUtils.isEmpty(StringUtils.defaultIfEmpty(getSetting(connSettings, config, roleArnKey), connSettings.getString("RoleARN")));
		if (hasRole) {
			/* Do not auto-assume the role for root key authentication */
			if (StringUtils.equalsIgnoreCase("awsrootkeys", scheme)) {
				return false;
			}

			boolean isWebIdentityCredentialsProvider = StringUtils.equalsIgnoreCase("AwsWebIdentity", scheme) && !StringUtils.isEmpty(connSettings.getString("AWSWebIdentityToken"));

			if (isWebIdentityCredentialsProvider) {
				return false;
			}
		}
		else if (StringUtils.equalsIgnoreCase("TemporaryCredentials", scheme)) {
			return false;
		}

		/* The session credentials should be refreshed with an MFA token if specified by the user. */
		if (!StringUtils.isEmpty(connSettings.getString("MfaSerialNumber")) && !StringUtils.isEmpty(connSettings.getString("MfaToken"))) {
			return true;
		}

		/* Otherwise, assume the role if a role is specified by the user. */
		return hasRole;
	}

	/** Assumes a Role from saved credentials and a Role ARN (if any) */
	public static void assumeRole(Request request, RequestContext context, PropertyBag params, boolean replaceRequestParams) throws AuthException {

		ConnectionSettings settings = new ConnectionPropsWrapper(context);
		assumeRoleWithSettings(request, settings, params, replaceRequestParams);
	}

	/** Assumes a Role from saved credentials and a Role ARN (if any) */
	public static void assumeRoleWithSettings(Request request, ConnectionSettings settings, PropertyBag params, boolean replaceRequestParams) throws AuthException {

		/* Copy any additional request parameters */
		PropertyBag requestParams = request.getParams();
		StringUtils.copyProperties(params, requestParams, false);

		String accessKeyId;
		String secretAccessKey;
		String sessionToken;
		String expiration;
		String roleArn;

		if (StringUtils.equalsIgnoreCase(settings.getString("authscheme"), "AwsIAMRolesAnywhere")) {

			RequestContext context = settings.getRequestContext();
			AssumedRoleCredentials credentials = RolesAnywhereSession.assumeRole(context, RolesAnywhereIdentity.create(context));
			accessKeyId = credentials.getAccessKeyId();
			secretAccessKey = credentials.getSecretAccessKey();
			sessionToken = credentials.getSessionToken();
			expiration = credentials.getExpiration().format("yyyy-MM-dd'T'HH:mm:ssZ");
			roleArn = credentials.getRoleArn();
		}
		else {

			/*
			 * Fetch the role arn from the request parameters, falling back to the connection settings.
			 */
			String requestRoleArn = StringUtils.defaultIfEmpty(requestParams.getString("RoleARN"), requestParams.getString("AWSRoleARN"));
			String settingsRoleArn = StringUtils.defaultIfEmpty(settings.getString("RoleARN"), settings.getString("AWSRoleARN"));
			// Request parameters win over connection settings. Within each, RoleARN wins over
			// AWSRoleARN. The result is written even when it is empty.
			roleArn = StringUtils.defaultIfEmpty(requestRoleArn, settingsRoleArn);
			requestParams.setValue("RoleARN", roleArn);
			requestParams.setValue("TemporaryCredentials", "true");

			StsCredentialsProvider credentialsProvider;

			// Without a Role ARN, plain session credentials are requested instead of an assumed
			// role.
			if (!StringUtils.isEmpty(roleArn)) {
				credentialsProvider = new StsRoleCredentialsProvider();
			}
			else {
				credentialsProvider = new StsSessionCredentialsProvider();
			}

			/* Assume the user-specified Role (if configured) */
			credentialsProvider.configure(settings.getRequestContext(), requestParams);
			accessKeyId = credentialsProvider.getAccessKeyId();
			secretAccessKey = credentialsProvider.getSecretAccessKey();
			sessionToken = credentialsProvider.getSessionToken();
			expiration = credentialsProvider.getExpiration();
		}

		/* If no credentials were retrieved, throw an error. */
		if (StringUtils.isEmpty(accessKeyId) && StringUtils.isEmpty(secretAccessKey) && StringUtils.isEmpty(sessionToken) && StringUtils
				.isEmpty(expiration)) {
			throw ErrorFactory.create(ErrorCategory.AWS, "Unable to retrieve temporary credentials with Role: [{0}].", new Object[] { roleArn });
		}

		/* Save the credentials to the connection properties */
		settings.setValue("_accesskey", accessKeyId);
		settings.setValue("_secretkey", secretAccessKey);
		settings.setValue("_sessiontoken", sessionToken);
		settings.setValue("_expires", expiration);

		/* Save the credentials to the request headers */
		if (!StringUtils.isEmpty(expiration)) {
			// Milliseconds until expiry; the result is negative if the credentials have already
			// expired. Example: expiry 15 minutes ahead gives about 900000.
			long credentialsExpiresIn = Clock.parse(expiration, "yyyy-MM-dd'T'HH:mm:ss.fffZ").toMillis() - Clock.now().toMillis();
			request.getHeaders().setValue("credentialsexpiresin", "" + credentialsExpiresIn);
		}
		// The same four values stored in settings, written as key=value pairs joined by
		// semicolons.
		String credentialsCache = StringUtils.format("_accesskey={0};_secretkey={1};_sessiontoken={2};_expires={3}",
				new String[] { accessKeyId, secretAccessKey, sessionToken, expiration });
		request.getHeaders().setValue("credentialstoken", credentialsCache);

		/* Mark the request as refreshed */
		if (replaceRequestParams) {
			request.markRefreshed();
		}
	}

	/* Prepends a scheme to the specified URL if not specified */
	private static String ensureScheme(String url, String defaultScheme) throws AuthException {
		try {
			String scheme = new UriBuilder(url).getScheme();
			if (StringUtils.isEmpty(scheme)) {
				if(!StringUtils.contains(defaultScheme, "://", false)) {
					return new UriBuilder(defaultScheme + "://" + url).build();
				} else {
					return new UriBuilder(defaultScheme + url).build();
				}
			}
		}
		catch (URISyntaxException ex) {
			throw ErrorFactory.wrap(ex);
		}
		return url;
	}

	/**
	 * Obtains a new SAML assertion, then uses the assertion to assume a SAML Role. The result is an Identity Provider agnostic way of
	 * obtaining the necessary temporary role credentials.
	 */
	private static void resolveSamlCredentials(ConnectionSettings settings, PropertyBag params) throws AuthException {

		/* Check the connection for saved credentials */
		boolean needsRefresh = needsRefresh(settings);
		// May be null; every log call is guarded.
		Logger logger = settings.getRequestContext().getListener();

		if (needsRefresh) {
			// Provider settings are applied before detection and before the loaders read settings.
			IdentityProviderDetector.applyProviderSettings(settings, params);
			IdentityProvider identityProvider = IdentityProviderDetector.detect(settings);

			String samlResponse = null;
			if (identityProvider == IdentityProvider.OKTA) {
				/* Saml assertion retrievers for different SAML providers. */
				samlResponse = new OktaSamlLoader(settings).fetchSamlResponse(null);
			}
			else if (identityProvider == IdentityProvider.ADFS) {
				String relyingPartyTrust = "urn:amazon:webservices";
				samlResponse = new AdfsSamlLoader(settings, relyingPartyTrust).fetchSamlResponse(null);
			}
			else if (identityProvider == IdentityProvider.AZURE_AD) {
				// For Azure AD, the OAuth token itself serves as the SAML response.
				OAuthParams.addDefaultOAuth2Params(settings, params, null, null);
				samlResponse = StringUtils.defaultIfEmpty(params.getString("Token"), params.getString("OAuthAccessToken"));
			}
			else if (identityProvider == IdentityProvider.PING_FEDERATE) {
				String url = settings.getString("SSOExchangeUrl");
				samlResponse = new PingFederateSamlLoader(settings, url).fetchSamlResponse(null);
			}

			// Also reached for a provider that is not one of the four handled above, since
			// samlResponse stays null.
			if (StringUtils.isEmpty(samlResponse)) {
				throw ErrorFactory.create(ErrorCategory.AWS, "Unable to retrieve the SAML response from the {0} identity provider.", new Object[] { IdentityProviderDetector.nameOf(identityProvider) });
			}

			params.setValue("SamlAssertion", samlResponse);

			/* Retrieve ARNs from SAML responses */
			if (StringUtils.isEmpty(params.getString("RoleARN")) || StringUtils.isEmpty(params.getString("PrincipalARN"))) {
				if (logger != null) {
					logger.log(5, LogCategory.DEFAULT, "The AWSPrincipalARN or AWSRoleARN connection property is empty. Trying to extract them from the SAML response.");
				}
				String decodedSaml = StringUtils.decodeSaml(samlResponse);
				Vector roleArns = extractRoleArns(decodedSaml);

				// Exactly one pair is accepted. Zero pairs also lands in the else branch and
				// raises the same error.
				if (roleArns.size() == 1) {
					params.setValue("RoleARN", ((String[])roleArns.get(0))[0]);
					params.setValue("PrincipalARN", ((String[])roleArns.get(0))[1]);
				}
				else {
					if (logger != null) {
						logger.log(5, LogCategory.DEFAULT, "Found more than one RoleARN/PrincipalARN pair in the SAML response. Please set AWSPrincipalARN and AWSRoleARN manually.");
					}
					String err = "Found more than one RoleARN/PrincipalARN pair in the SAML response. Please set AWSPrincipalARN and AWSRoleARN manually.";
					ErrorBuilder errMsg = new ErrorBuilder(err);
					throw ErrorFactory.create(errMsg);
				}

			}

			/* Assume the SAML Role */
			StsCredentialsProvider credentialsProvider;
			if (settings.getBoolean("UseLakeFormation", false)) {
				credentialsProvider = new LakeFormationCredentialsProvider();
			}
			else {
				credentialsProvider = new AssumeRoleSamlRequest();
			}
			credentialsProvider.configure(settings.getRequestContext(), params);

			/* Fail if no session token was returned. */
			if (StringUtils.isEmpty(credentialsProvider.getSessionToken())) {
				throw ErrorFactory.create(ErrorCategory.AWS, "Unable to retrieve temporary credentials with Role: [{0}].", new Object[]{params.getString("RoleARN")});
			}
			settings.setValue("_accesskey", credentialsProvider.getAccessKeyId());
			settings.setValue("_secretkey", credentialsProvider.getSecretAccessKey());
			settings.setValue("_sessiontoken", credentialsProvider.getSessionToken());
			settings.setValue("_expires", credentialsProvider.getExpiration());
		}

		/* Copy the credentials into the request */
		params.setValue("AccessKey", settings.getString("_accesskey"));
		params.setValue("SecretKey", settings.getString("_secretkey"));
		params.setValue("SecurityToken", settings.getString("_sessiontoken"));
	}

	/* Returns true if credentials are not yet available, or if they are about to expire */
	public static boolean needsRefresh(ConnectionSettings settings) throws AuthException {
		return isExpired(settings, "yyyy-MM-dd'T'HH:mm:ssZ");
	}

	/* Returns true if credentials are not yet available, or if they are about to expire */
	private static boolean isExpired(ConnectionSettings settings, String format) throws AuthException {
		/* Without a stored expiration the credentials must be fetched. */
		if (StringUtils.isEmpty(settings.getString("_expires"))) {
			return true;
		}

		Clock expires = Clock.parse(settings.getString("_expires"), format);
		Clock now = Clock.now();
		// Credentials are refreshed when less than 120 seconds are left, or after they expired.
		return (expires.toMillis() - now.toMillis()) < 120000L;
	}

	/**
	 * Parses the RoleARN and PrincipalARN values out of a decoded SAML assertion
	 *
	 * @Returns - Vector of String, A Vector of Role and Principal ARN pairs. Example: Vector([(roleArn,principalArn),(other_role,
	 * 		other_principal)])
	 * @see #resolveSamlCredentials
	 */
	private static Vector<String[]> extractRoleArns(String saml) throws AuthException {

		String[] arns = null;
		Vector results = new Vector();
		boolean found = false;
		int selectSet = 0;
		int itemsCount = 0;
		int itemCount = 0;
		String xpath = "";
		String foundItem = "";

		XmlDocument xMLDocument = new XmlDocument(null);

		xMLDocument.parse(saml);

		String pathToResponse = null;
		// Both the samlp and saml2p prefixes are accepted; the first one present is used.
		for (String item : new String[] {"/samlp:Response", "/saml2p:Response"}) {
			if (xMLDocument.exists(item)) {
				pathToResponse = item;
				break;
			}
		}

		if (StringUtils.isEmpty(pathToResponse)) {
			ErrorBuilder err = new ErrorBuilder("Getting Arn is failed. The XPath is not found.");
			throw ErrorFactory.create(err);
		}

		xMLDocument.select(pathToResponse + "/Assertion/AttributeStatement");

		itemsCount = xMLDocument.getNodeCount();

		for (selectSet = 0; selectSet < itemsCount; ++selectSet) {
			// XPath indexes are 1-based, hence selectSet + 1.
			xpath = pathToResponse + "/Assertion/AttributeStatement/[" + (selectSet + 1) + "]";
			xMLDocument.select(xpath);
			itemCount = xMLDocument.getChildCount();
			found = false;
			for (int i = 0; i < itemCount; ++i) {
				foundItem = xMLDocument.getChildName(i);
				if (StringUtils.equals("Name", foundItem)) {
					foundItem = xMLDocument.getChildValue(i);
					if (StringUtils.equals("https://aws.amazon.com/SAML/Attributes/Role", foundItem)) {
						found = true;
						break;
					}
				}
			}

			// The first AttributeStatement containing the Role attribute is used; any later ones
			// are ignored.
			if (found) {
				break;
			}
		}

		if (!found) {
			ErrorBuilder err = new ErrorBuilder("Getting Arn failed. The Arn Attribute was not found.");
			throw ErrorFactory.create(err);
		}

		// Re-selects the matching statement, since the loop above left a different node selected.
		xpath = pathToResponse + "/Assertion/AttributeStatement/[" + (selectSet + 1) + "]";
		xMLDocument.select(xpath);

		for (itemsCount = xMLDocument.getNodeCount(), itemCount = 0; itemCount < itemsCount; ++itemCount) {
			xpath = pathToResponse + "/Assertion/AttributeStatement/[" + (selectSet + 1) + "]/[" + (itemCount + 1) + "]";
			xMLDocument.select(xpath);
			String str = xMLDocument.getText();
			// Each value must split into exactly two parts, or the whole extraction fails.
			// Example: "arn:aws:iam::111:role/R,arn:aws:iam::111:saml-provider/P" gives [role,
			// provider].
			arns = StringUtils.split(str, true, ",");
			if ((arns == null) || (arns.length != 2)) {
				ErrorBuilder err = new ErrorBuilder("Getting Arn failed. The Arn format is incorrect. arns:" + str);
				throw ErrorFactory.create(err);
			}
			else {
				String[] pair = null;
				if (arns[0].contains(":role") && arns[1].contains(":saml-provider")) {
					pair = arns;
				}
				else if (arns[1].contains(":role") && arns[0].contains(":saml-provider")) {
					pair = new String[] {arns[1], arns[0]};
				}

				if (pair != null) {
					results.add(pair);
				}
			}
		}

		return results;
	}

	/* Assumes the cognito credentials if there aren't any credentials in settings */
	private static void fetchCognitoCredentials(ConnectionSettings connSettings) throws AuthException {

		/* Fetch and save the latest credentials without locking if they are not expired */
		if (isExpired(connSettings, "UNIX")) {
			/* Otherwise fetch and save the latest credentials with write access */
			synchronized (ec2Lock) {
				/* Within the write lock, ensure that the credentials have not been fetched by another thread */
				if (isExpired(connSettings, "UNIX")) {
					CognitoCredentials cognitoCreds = new CognitoCredentials(connSettings);
					cognitoCreds.fetch();

					if (StringUtils.isEmpty(cognitoCreds.getSessionToken())) {
						throw ErrorFactory.create(ErrorCategory.AWS, "Unable to retrieve the temporary AWS credentials from AWS Cognito.");
					}

					connSettings.setValue("_accesskey", cognitoCreds.getAccessKeyId());
					connSettings.setValue("_secretkey", cognitoCreds.getSecretAccessKey());
					connSettings.setValue("_sessiontoken", cognitoCreds.getSessionToken());
					connSettings.setValue("_expires", cognitoCreds.getExpiration());
				}
			}
		}
	}
}
