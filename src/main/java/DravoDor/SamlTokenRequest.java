/*
 * Builds and sends the request that trades a security token for an IDCRL cookie, and exposes its
 * settings and logs as named properties. Callers read or write values through getProperty, which
 * either handles a name itself or passes it to the base class. Reading SPOnlineCookie runs
 * fetchSpOnlineCookie, which prepares the body, encoding and Authorization header, sets the
 * endpoint, and keeps the first response. Every fetch appends the raw request and response to two
 * buffers that the RawRequest and RawResponse properties return. Most header and value overrides
 * have empty bodies, and the four set*Unsupported methods always throw.
 */
package DravoDor;

import java.util.Vector;

/**
 * Exposes SAML assertion properties and fetches a SharePoint Online cookie from an IDCRL endpoint.
 */
public class SamlTokenRequest extends BaseSamlRequest implements SamlResponseHandler {

  private int logLevel = 5;

  private String applicationUrn = "";
  private String username = "";
  private String password = "";
  private String appId = "";
  private String clientId = "";
  private String clientSecret = "";
  private String scope = "";
  private String tokenType = "";

  private int errorCount;

  private Vector assertions;

  private AudienceRestrictions audienceRestrictions = new AudienceRestrictions();
  private String audience = "";
  private String issuer = "";
  private String subject = "";

  private String userRealm = "";

  private String spOnlineCookieValue = "";
  private String securityToken = "";

  private WsTrustClient wsTrustClient;
  private ApplicationContext context;
  private boolean decryptAssertion;
  private String ssoDomain;
  /**
   * Both raw logs only grow: each fetch appends one entry plus a separator line, so a read returns
   * every exchange so far.
   */
  private StringBuffer rawRequestLog = new StringBuffer();
  private StringBuffer rawResponseLog = new StringBuffer();

  private String nameClaimUri = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/name";
  private String assertionXPath = "/Assertion";
  private String encryptedAssertionXPath = "/EncryptedAssertion";

  /**
   * The IDCRL fields can only be read through properties; an empty type or endpoint makes
   * fetchSpOnlineCookie use its built-in default.
   */
  private String idcrlType = "";
  private String idcrlEndpoint = "";
  private String idcrlRootDomain = "";
  private String idcrlPolicy = "";

  /**
   * The WS-Trust client gets this object as its handler and runs asynchronously; the context must
   * be an ApplicationContext or the cast throws.
   */
  public SamlTokenRequest(Object context, Object metaData) {
    super(context, metaData);
    wsTrustClient = new WsTrustClient(this, metaData);
    wsTrustClient.setAsync(true);
    this.context = (ApplicationContext) context;
    assertions = new Vector();
    errorCount = 0;
    setDefaults(true);
  }

  public String getApplicationUrn() {
    return applicationUrn;
  }

  public String getUserRealm() {
    return userRealm;
  }

  public void setUserRealm(String newValue) {
    userRealm = newValue;
  }

  /**
   * A write stores the value and returns an empty string. Read-only names such as RawRequest or
   * IDCRL_Type silently ignore a write, and the audience names handle reads only, so writes to
   * them reach the base class.
   */
  @Override
  protected String getProperty(PropertyRequest request) throws Asn1Exception {
    String resultStr = "";

    if (request.isNamed("DecryptAssertion")) {
      if (request.isRead()) {
        resultStr = decryptAssertion + "";
      } else {
        decryptAssertion = request.readBoolean();
      }
      return resultStr;
    }
    else if (request.isNamed("RawRequest")) {
      if (request.isRead()) {
        resultStr = rawRequestLog.toString() + "";
      }
      return resultStr;
    }
    else if (request.isNamed("RawResponse")) {
      if (request.isRead()) {
        resultStr = rawResponseLog.toString() + "";
      }
      return resultStr;
    }
    else if (request.isNamed("UserRealm")) {
      if (request.isRead()) {
        resultStr = getUserRealm() + "";
      } else {
        setUserRealm(request.readString());
      }
      return resultStr;
    }
    else if (request.isNamed("SSODomain")) {
      if (request.isRead()) {
        // ssoDomain has no initial value, so a read before any write returns null rather than an
        // empty string.
        resultStr = ssoDomain;
      } else {
        ssoDomain = request.readString();
      }
      return resultStr;
    }
    else if (request.isNamed("IDCRL_Type")) {
      if (request.isRead()) {
        resultStr = idcrlType + "";
      }
      return resultStr;
    }
    else if (request.isNamed("IDCRL_EndPoint")) {
      if (request.isRead()) {
        resultStr = idcrlEndpoint + "";
      }
      return resultStr;
    }
    else if (request.isNamed("IDCRL_RootDomain")) {
      if (request.isRead()) {
        resultStr = idcrlRootDomain + "";
      }
      return resultStr;
    }
    else if (request.isNamed("IDCRL_Policy")) {
      if (request.isRead()) {
        resultStr = idcrlPolicy + "";
      }
      return resultStr;
    }
    else if (request.isNamed("SPOnlineCookie")) {
      // A read or a write of this name sends a request and appends to both raw logs.
      resultStr = fetchSpOnlineCookie();
      return resultStr;
    }
    else if (request.isNamed("AssertionXPath")) {
      if (request.isRead()) {
        resultStr = assertionXPath;
      } else {
        assertionXPath = request.readString();
      }
      return resultStr;
    }
    else if (request.isNamed("EncryptedAssertionXPath")) {
      if (request.isRead()) {
        resultStr = encryptedAssertionXPath;
      } else {
        encryptedAssertionXPath = request.readString();
      }
      return resultStr;
    }
    else if ((request.isNamed("AssertionAudienceCount") && request.isRead())) {
      resultStr = audienceRestrictions.size() + "";
      return resultStr;
    }
    else if ((request.isNamed("AssertionAudienceValue") && request.isRead())) {
      resultStr = audienceRestrictions.get(request.getName());
      return resultStr;
    }
    else {
      return super.getProperty(request);
    }

  }

  public String getSecurityToken() {
    return securityToken;
  }

  /**
   * Returns the body of the first response, or an empty string when no response came back.
   */
  private String fetchSpOnlineCookie() {
    String cookieValue = "";

    String appUrn = getApplicationUrn();
    // An empty URN fails with code 602 before any request setting is changed.
    if (StringUtils.isEmpty(appUrn)) {
      throw new Asn1Exception(602, "Application URN must be set.");
    }

    String endpoint = idcrlEndpoint;
    if (StringUtils.isEmpty(endpoint)) {
      endpoint = "/_vti_bin/idcrl.svc/";
    }

    // Strip a BinarySecurityToken element down to its content
    String securityToken = getSecurityToken();
    // Only the element's content is sent: for a token <wsse:BinarySecurityToken
    // Id="t">abc</wsse:BinarySecurityToken>, sPos is the first '>' and ePos the last "</", leaving
    // "abc".
    if (securityToken.startsWith("<wsse:BinarySecurityToken")) {
      int sPos = securityToken.indexOf('>');
      int ePos = securityToken.lastIndexOf("</");
      securityToken = securityToken.substring(sPos+1, ePos);
    }

    setRequestBody(defaultBody);
    setType(1);
    setEncoding("utf-8");
    String scheme = idcrlType;
    if (StringUtils.isEmpty(scheme)) {
      scheme = "BPOSIDCRL";
    }
    // With no IDCRL type set, a token abc gives the header value "BPOSIDCRL abc".
    String authHeaderValue = scheme + " " + securityToken;
    setAuthorization(authHeaderValue);
    setSoapBody("");

    try {
      String url = appUrn + endpoint;
      setEndpoint(url);

      if (getResponseCount() > 0) {
        cookieValue = getResponse(0).toString();
      }
    }
    finally {
      // Logging runs in finally so a failed exchange still shows up in RawRequest and RawResponse.
      appendRawRequestLog();
      appendRawResponseLog();
    }

    return cookieValue;
  }

  private void appendRawRequestLog() {
    if (rawRequestLog == null) {
      rawRequestLog = new StringBuffer();
    }

    // Logs the explicit request body when one is set, otherwise the default body, followed by the
    // data actually sent.
    byte[] rawRequest = requestBody != null ? requestBody : defaultBody;
    rawRequestLog.append(StringUtils.toText(rawRequest));
    rawRequestLog.append(StringUtils.toText(sentRequest.getData()));
    rawRequestLog.append("\r\n");
    rawRequestLog.append("====================");
    rawRequestLog.append("\r\n");
  }

  private void appendRawResponseLog() {
    if (rawResponseLog == null) {
      rawResponseLog = new StringBuffer();
    }

    // Records the status line, headers and body, each ending in CRLF, then a separator.
    rawResponseLog.append(getStatusLine());
    rawResponseLog.append("\r\n");
    rawResponseLog.append(getHeaders());
    rawResponseLog.append("\r\n");
    rawResponseLog.append(StringUtils.toText(getBody()));
    rawResponseLog.append("\r\n");
    rawResponseLog.append("====================");
    rawResponseLog.append("\r\n");
  }

  /**
   * These overrides have empty bodies, so calls through them change nothing in this object.
   */
  @Override
  public void setRealm(String url) {}

  @Override
  public void setPolicy(String url) {}

  @Override
  public void setHeader(String name, String value, String separator, boolean missingOnly) {}

  @Override
  public void setCookie(String cookie) {}

  @Override
  public void setValues(String name, String[] values) {}

  @Override
  public void setContentType(String value) {}

  @Override
  public void setUserAgent(String value) {}

  @Override
  public void setAccept(String value) {}

  @Override
  public void setHeaderValue(String name, String value) {}

  @Override
  public void setProperty(String name, String value, String separator, boolean missingOnly) {}

  @Override
  public void setParameter(String name, String value) {}

  /**
   * Passes the session id straight to the WS-Trust client.
   */
  public void forwardToSession(String aSessionId)  {
    wsTrustClient.setSessionId(aSessionId);
  }

  /**
   * Each of these four setters throws an Asn1Exception with code -1 on every call.
   */
  public void setIssuerUnsupported(String encoded) {
    throw new Asn1Exception(-1, "not supported.");
  }

  public void setSubjectUnsupported(String encoded) {
    throw new Asn1Exception(-1, "not supported.");
  }

  public void setNameIdUnsupported(String encoded) {
    throw new Asn1Exception(-1, "not supported.");
  }

  public void setAudienceUnsupported(String encoded) {
    throw new Asn1Exception(-1, "not supported.");
  }
}
