package DravoDor;

import java.util.ArrayList;

/**
 * To be extended by classes that supports the AWS Security Token Service.
 *
 * prepareRequest prepares the STS request and sendRequest sends it and
 * parses the returned credentials.
 *
 */
public abstract class StsCredentialsProvider {

	/**
	 * An empty name means a JSON response. Otherwise credentials are read from the XML path built
	 * from this name.
	 */
	private String actionName;

	protected String accessKeyId;
	protected String secretAccessKey;
	protected String sessionToken;
	/**
	 * The expiration is kept as the text returned in the response.
	 */
	protected String expiration;
	protected HttpRequestSettings requestConfig;
	protected String region;
	protected Clock requestTime;

	/**
	 * Configures the request.
	 *
	 * @param connectionInfo The virtual connection configuration.
	 * @param connectionParameters The connection parameters.
	 */
	public abstract void configure(RequestContext connectionInfo, PropertyBag connectionParameters) throws AuthException;

 	/**
	 * Constructs the STS request configuration.
	 * 
	 * @param connectionInfo The virtual connection configuration.
	 * @param connectionParameters The connection parameters.
	 */
	public void prepareRequest(RequestContext connectionInfo, PropertyBag connectionParameters) throws AuthException {
		
		PropertyBag errorConfig = ParameterFactory.create();
		// These error paths let the retry settings recognise XML error responses.
		StringUtils.setErrorPaths(errorConfig, XmlPaths.ERROR_MESSAGE_PATHS, XmlPaths.ERROR_CODE_PATHS);

		// Construct the STS request.
		this.requestConfig = new HttpRequestSettings(connectionParameters, connectionInfo.getHttpLogger());
		this.requestConfig.setAccept("application/xml");
		this.requestConfig.setContentType("application/x-www-form-urlencoded; charset=utf-8");
		this.requestConfig.applyErrorRetrySettings(errorConfig);
		// This marks the posted data and the returned credential fields as sensitive.
		this.markSensitive(this.requestConfig);

		String regionOverride = getRegion(connectionParameters);
		// A missing region becomes "", never null.
		this.region = StringUtils.defaultIfEmpty(regionOverride, "");

		// Handle possible STS overrides.
		this.requestConfig.setTargetUrl(getStsEndpoint(connectionParameters, this.region));

		// The request time is taken last and stored, so the header and anything reading
		// requestTime share one timestamp.
		this.requestTime = Clock.now();
		this.requestConfig.setHeader("x-amz-date", this.requestTime.format("yyyyMMdd'T'HHmmssZ"));
	}

	public void markSensitive(HttpRequestSettings config) {
		config.setEncodingSensitivePostData(true);
		config.setEncodingSensitiveAttributes(true);

		config.getSensitiveResponseAttributes().add("AccessKeyId");
		config.getSensitiveResponseAttributes().add("SecretAccessKey");
		config.getSensitiveResponseAttributes().add("SessionToken");
	}

	/**
	 * Sends the request and returns the response.
	 * 
	 * @param config HTTP configuration settings for the STS request.
	 * @param payload The payload to be added to the HTTP request.
	 */
	public String sendRequest(HttpRequestSettings config, String method, String payload, ArrayList<String> queryParameters, boolean parseCredentials) throws AuthException {
		HttpCall request = null;
		
		try {
			request = new HttpCall(config);
			
			// A body is set only when the payload is not empty.
			if (!StringUtils.isNullOrEmpty(payload)) {
				request.setBody(payload);
			}

			if (queryParameters != null) {
				// The list holds name, value, name, value and so on, so its size must be even.
				// Pairs with an empty value are skipped.
				for (int i = 0; i < queryParameters.size(); i += 2) {
					String paramName = queryParameters.get(i);
					String paramVal = queryParameters.get(i + 1);

					if (!StringUtils.isNullOrEmpty(paramVal)) {
						request.addParameter(paramName, paramVal);
					}
				}
			}
		
			HttpInvoker requestInvoker = new HttpInvoker();
			// With no method given, POST is used.
			String response = requestInvoker.invoke(request, StringUtils.defaultIfEmpty(method, "POST"));
		
			// Parse out the credentials from the response.
			if (parseCredentials) {
				// Credentials are parsed only on request. A parse failure still closes the request
				// in the finally block.
				this.parseCredentials(response);
			}

			return response;

		} finally {
			if(request != null){
				request.close();
			}
		}
	}

	/**
	 * Parses the security credential from the STS response.
	 *
	 * @param response The STS response we're parsing.
	 */
	private void parseCredentials(String response) throws AuthException {	
		if (StringUtils.isNullOrEmpty(this.actionName)) {
			JsonDocument document = new JsonDocument();
			document.setBuildDom(true);
			document.setInput(response);
			document.parse();	

			String siteRoot = "/json/";

			// A JSON body with both Code and Message is an error response. It is thrown with the
			// code as a property.
			if (document.hasPath(siteRoot + "Code") && document.hasPath(siteRoot + "Message")) {
				String errorCode = extractValue(document, siteRoot + "Code", null);
				String errorMessage = extractValue(document, siteRoot + "Message", null);
				throw ErrorFactory.create(new ErrorBuilder.Builder()
						.message(errorMessage)
						.property("exception.code", errorCode)
						.build());
			}

			// Retrieve as much information as we can from the JSON response doc.
			this.accessKeyId = extractValue(document, siteRoot + "AccessKeyId", "Unable to retrieve the AccessKeyID.");
			this.secretAccessKey = extractValue(document, siteRoot + "SecretAccessKey", "Unable to retrieve the SecretAccessKey.");
			this.expiration = extractValue(document, siteRoot + "Expiration", "Unable to retrieve the Expiration time.");
			// SessionToken is used if present, otherwise Token. Missing both fails below.
			this.sessionToken = StringUtils.defaultIfEmpty(
				extractValue(document, siteRoot + "SessionToken", null),
				extractValue(document, siteRoot + "Token", null)
			);

			if (StringUtils.isNullOrEmpty(this.sessionToken)) {
				throw ErrorFactory.create(ErrorCategory.AWS, "Unable to retrieve the SessionToken.");
			}
		} else {
			// Initialize the document that will parse the response.
			XmlDocument document = new XmlDocument();
			document.setBuildDom(true);
			document.parse(response);

			// For example, "AssumeRole" gives "/AssumeRoleResponse/AssumeRoleResult/Credentials/".
			String siteRoot = "/" + this.actionName + "Response/" + this.actionName + "Result/Credentials/";

			// Retrieve as much information as we can from the XML response doc.
			this.accessKeyId = extractValue(document, siteRoot + "AccessKeyId", "Unable to retrieve the AccessKeyID.");
			this.secretAccessKey = extractValue(document, siteRoot + "SecretAccessKey", "Unable to retrieve the SecretAccessKey.");
			this.sessionToken = extractValue(document, siteRoot + "SessionToken", "Unable to retrieve the SessionToken.");
			this.expiration = extractValue(document, siteRoot + "Expiration", "Unable to retrieve the Expiration time.");
		}
	}

	/**
	 * Grabs a value out of the document with a given path.
	 *
	 * @param doc The document we're parsing
	 * @param path The path of the node whose value we want to return.
	 * @param errMsg The error message thrown if the value is not found.
	 * @return Returns the value in the given path.
	 */
	private static String extractValue(Object doc, String path, String errMsg) throws AuthException {
		// Any other kind of document is treated as having no value at the path.
		if (doc instanceof XmlDocument) {
			XmlDocument xmlDoc = (XmlDocument) doc;

			if (xmlDoc.hasPath(path)) {
				xmlDoc.select(path);
				String val = xmlDoc.getText();
				return StringUtils.clean(val, true);
			}
		} else if (doc instanceof JsonDocument) {
			JsonDocument jsonDoc = (JsonDocument) doc;

			if (jsonDoc.hasPath(path)) {
				jsonDoc.select(path);
				String val = jsonDoc.getText();
				return StringUtils.clean(val, true);
			}
		}

		// A null or empty message makes the value optional, and "" is returned instead of an
		// error.
		if (!StringUtils.isNullOrEmpty(errMsg)) {
			throw ErrorFactory.create(new ErrorBuilder.Builder()
				.message(errMsg)
				.build());
		}

		return "";
	}

	public static String getRegion(PropertyBag connectionParameters) throws AuthException {
		String region = connectionParameters.getString("Region");

		// The region is normalized only when no region code is found for it as given.
		if (StringUtils.isNullOrEmpty(AwsRegions.lookupCode(region))) {
			region = AwsRegions.normalize(region);
		}

		return region;
	}

	public static String getStsEndpoint(PropertyBag connectionParameters, String region) throws AuthException {
		String stsEndpointOverride = connectionParameters.getString("STSEndpointOverride");

		return StringUtils.defaultIfEmpty(stsEndpointOverride, "https://sts." + AwsRegions.getDomainSuffix(region) + "/");
	}

	public static String getRoleSessionName(PropertyBag connectionParameters) throws AuthException {
		String sessionName = connectionParameters.getString("_role_session_name");

		// Without _role_session_name, every call makes a new name from a fixed prefix and a fresh
		// GUID.
		return StringUtils.defaultIfEmpty(sessionName, "Acme_" + StringUtils.newGuid());
	}

	/**
	 * Sets the STS action name used to locate the session credentials in the response.
	 * When no action name is set, the response is parsed as JSON.
	 *
	 * @param actionName Name of the action
	 */
	public void setActionName(String actionName) {
		this.actionName = actionName;
	}

	public String getAccessKeyId() {
		return this.accessKeyId;
	}

	public String getSecretAccessKey() {
		return this.secretAccessKey;
	}

	public String getSessionToken() {
		return this.sessionToken;
	}

	public String getExpiration() {
		return this.expiration;
	}

}
