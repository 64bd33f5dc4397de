/*
 * Builds the state for one data connection from a request and a property bag, then hands that
 * state to the resolved connection type. The constructor derives a child request whose session
 * holds both the outer request's properties and the connection properties. It then loads a trust
 * store, resolves the connection type from the URL and parses the URL into params, opening or
 * reusing a stream for file streams. For the Azure types it also marks "sig" as a sensitive URL
 * parameter. After construction, open or openWith let the connection type open entries and connect
 * sets up the source, while the accessors expose the merged properties, params and connection.
 */
package DravoDor;

import java.security.KeyStore;
import java.util.Enumeration;
import java.util.HashMap;

public class ConnectionContext {

  /** Indicates whether fine-grain debugging messages should be output */
  public static boolean debugEnabled = false;


  private final RequestContext connection;
  private final Request context;
  private final PropertyBag properties;
  private final KeyStore trustStore;
  private final ConnectionType connectionType;
  private final String charset;
  private final boolean overrideCharset;
  private final HashMap<String, String> params;
  private final String cdataInternalPath;
  private CancellationToken cancellation;
  private String url;
  private int maxThreads;

  private DataStream stream = null;
  private ConnectionListener listener;
  private ConnectionInterceptor interceptor;

  private DataStream otherStream;

  public ConnectionContext(Request request, PropertyBag properties) throws AuthException
  {
    // Uses the "URI" property as the URL, so the connection type and params are resolved from that
    // value.
    this(request, properties, properties.getString("URI"));
  }

  public ConnectionContext(Request request, PropertyBag properties, String url) throws AuthException
  {
    // The URL is stored before buildParams runs, because buildParams may rewrite this.url for
    // relative paths, and getUrl then returns the rewritten form.
    this.url = url;
    // Builds the child request first, since every later step reads properties or attributes from
    // it.
    context = createSettings(request, properties);
    // The properties field must be set here because getProperty, buildParams and
    // ensureSignatureParam all read it.
    this.properties = context.getProperties();
    cancellation = (CancellationToken) context.getAttribute("cancellation");
    connection = (RequestContext) context.getAttribute("connection");
    // MaxThreads is read from the connection, with 5 given to toInt as the default.
    maxThreads = StringUtils.toInt(connection.getProperty("MaxThreads"), 5);
    trustStore = createTrustStore(this.properties, connection.getLogger());
    charset = StringUtils.valueOrDefault(this.properties.getString("charset"), "utf-8");
    overrideCharset = StringUtils.toBoolean(this.properties.getString("OverrideCharset"), false);
    connectionType = SourceResolver.resolveType(url, connection);
    params = buildParams(connection, connectionType, this.url);
    // An empty string is kept when the URL params have no cdata_internal_absolute_path entry.
    cdataInternalPath = StringUtils.valueOrDefault(params.get("cdata_internal_absolute_path"), "");
    // Runs last because it needs both connectionType and the merged properties.
    ensureSignatureParam();
  }

  private static Request createSettings(Request outerContext, PropertyBag connectionProperties) throws AuthException {
    // Casts to RsbCallContext, so any other Request type fails here with a ClassCastException.
    SessionHolder outerHolder = ((RsbCallContext)outerContext).getConnection();
    SessionHolder innerHolder = outerHolder.createChild(outerHolder.getOwner(), null, null, null);
    Session2 sessionData = new Session2();
    // The outer request's properties are copied first and the connection properties second, so
    // both sets end up in the child's session.
    copyProperties(sessionData, outerContext.getProperties());
    copyProperties(sessionData, connectionProperties);
    innerHolder.setParameters(sessionData);

    RsbCallContext childContext = new RsbCallContext(innerHolder);
    ((QueryRunner)childContext.getProperties()).setInternal(true);
    return childContext;
  }

  // copies every value; repeated keys get the suffix #2, #3, ...
  private static void copyProperties(Session2 connectionSpec, final PropertyBag connectionProperties) throws AuthException {
    // A null bag leaves the session unchanged. When isEmpty reports true, one string per key is
    // read through the raw map's keys; otherwise getInt(key) is taken as the number of values
    // stored under that key.
    if (connectionProperties == null) return;
    if (connectionProperties.isEmpty())
    {
      Enumeration connectionPropertyKeys = StringUtils.keys(connectionProperties.getMap());
      while (connectionPropertyKeys.hasMoreElements())
      {
        String key = (String) connectionPropertyKeys.nextElement();
        connectionSpec.put(key, connectionProperties.getString(key));
      }
    }
    else
    {
      for (String key : connectionProperties.getKeys())
      {
        for (int index = 0, propertyCount = connectionProperties.getInt(key); index < propertyCount; index++)
        {
          // The first value keeps the bare key; for example, three values under Header become
          // Header, Header#2 and Header#3.
          String indexPart = (index != 0) ? "#" + (index + 1) : "";
          connectionSpec.put(key + indexPart, connectionProperties.getStringAt(key, index));
        }
      }
    }
  }

  private static KeyStore createTrustStore(PropertyBag properties, Logger logger) throws AuthException {
    try
    {
      return TrustStoreFactory.create(properties);
    }
    catch (Exception e)
    {
      // Any failure is logged and then rethrown as an AuthException, so the constructor fails with
      // it.
      TrustStoreFactory.logFailure(logger, e);
      throw ErrorFactory.wrap(e);
    }
  }

  /**
   * Called once per constructor; the shared access signature is taken from the merged properties,
   * falling back to the connection property of the same name.
   */
  private void ensureSignatureParam() throws AuthException {
    // if it is one of the types where we require "sig", make sure it is in sensitiveurlparams
    if ((connectionType == ConnectionTypes.AZURE_BLOB
            || connectionType == ConnectionTypes.AZURE_FILE
            || connectionType == ConnectionTypes.ADLS_GEN2
            || connectionType == ConnectionTypes.ADLS_GEN2_SECURE)
            && !StringUtils.isEmpty(StringUtils.valueOrDefault(getProperty("AzureSharedAccessSignature"), getConnectionProperty("AzureSharedAccessSignature"))))
    {
      // Existing entries are kept: "token" becomes "token,sig", while an empty value becomes just
      // "sig".
      String existingSensitiveUrlParams = getProperty("sensitiveurlparams");
      setProperty("sensitiveurlparams", StringUtils.isEmpty(existingSensitiveUrlParams)
              ? "sig" : (existingSensitiveUrlParams + ",sig"));
    }
  }

  private HashMap<String, String> buildParams(RequestContext connectionProperties, ConnectionType connectionType, String url) throws AuthException {
    // For relative paths the stored URL has its base URL removed and is then normalized.
    if (connectionType == ConnectionTypes.RELATIVE_PATH)
    {
      this.url = DataSourcePaths.removeBaseUrl(this.url);
      this.url = UrlFormatter.normalize(this.url);
    }

    HashMap params = connectionType.parseUrl(url);
    if (connectionType == ConnectionTypes.FILE_STREAM)
    {
      // reuse the stream cached for this connection, else open the first readable input
      StateStore stateStore = connectionProperties.getStateStore();
      DataStream stream = (DataStream) stateStore.get("STREAM");
      if (stream == null)
      {
        // The third argument to StreamOpener.open is rowScanDepth * 2048, for example 2,048,000
        // for the default depth of 1000.
        int rowScanDepth = StringUtils.toInt(getProperty("RowScanDepth"), 1000);
        for (String fileUrl : connectionProperties.getInputUrls())
        {
          stream = StreamOpener.open(connectionProperties.resolve(fileUrl), false, rowScanDepth * 2048);
          if (stream != null)
          {
            // Caching the stream under STREAM lets later contexts on the same state store reuse
            // it; if no input opens, nothing is cached and the stream stays null.
            stateStore.put("STREAM", stream);
            break;
          }
        }
      }
      this.stream = stream;
    }
    else if (connectionType == ConnectionTypes.ADLS_GEN2 || connectionType == ConnectionTypes.ADLS_GEN2_SECURE)
    {
      // An account parsed from the URL wins; the account property is used only when the URL gave
      // none, and it is written back into params.
      String account = (String)params.get("ADLGen2Account");
      if (StringUtils.isEmpty(account))
      {
        account = properties.getString("account");
        params.put("ADLGen2Account", account);
      }

      if (StringUtils.isEmpty(account))
      {
        throw ErrorFactory.create("The AzureAccount connection property is required for connecting to Azure Data Lake Gen2 storage.");
      }
      String azureEnvironment = properties.getString("AzureEnvironment");
      // ADLGen2Domain is derived from the URL, the account and the AzureEnvironment property.
      params.put("ADLGen2Domain", AzureEndpoints.resolveDomain(url, account, azureEnvironment));
    }
    return params;
  }

  public EntryProvider open() throws AuthException {
    // Uses a ConnectorFactory bound to this context by default; openWith lets callers supply
    // another factory, and in both cases the connection type does the opening.
    return openWith(new ConnectorFactory(this));
  }

  public EntryProvider openWith(ConnectorFactory connectionFactory) throws AuthException {
    return connectionType.open(this, connectionFactory);
  }

  public void connect() throws AuthException {
    // Hands the type, merged properties, connection and child request to DataSourcePaths for
    // source setup.
    DataSourcePaths.setupSource(connectionType, properties, connection, context);
  }

  public void setProperty(String name, String value) throws AuthException {
    properties.setValue(name, value);
  }

  public String getProperty(String name) throws AuthException {
    return properties.getString(name);
  }

  public String getIndexedProperty(String base, int i) throws AuthException {
    return properties.getStringAt(base, i);
  }

  public String getPropertyOrDefault(String name, String defaultValue) throws AuthException {
    return StringUtils.valueOrDefault(getProperty(name), defaultValue);
  }

  /**
   * Returns getInt, which copyProperties also reads as the number of values under a name;
   * getIndexedProperty reads one of those values by index.
   */
  public int countProperty(String propertyName) throws AuthException {
    return properties.getInt(propertyName);
  }

  public int getIntProperty(final String key, final int defaultValue) throws AuthException {
    return StringUtils.toInt(properties.getString(key), defaultValue);
  }

  public boolean getBooleanProperty(final String key, final boolean defaultValue) throws AuthException {
    return StringUtils.toBoolean(properties.getString(key), defaultValue);
  }

  public String getParam(final String key) {
    return params.get(key);
  }

  public String getParamOrDefault(final String key, final String defaultValue) {
    return StringUtils.valueOrDefault(params.get(key), defaultValue);
  }

  public String getConnectionProperty(final String key) {
    return connection.getProperty(key);
  }

  public RequestContext getConnection() {
    return connection;
  }

  public String[] getParamNames() {
    return StringUtils.keyArray(params);
  }

  public String getUrl() {
    return url;
  }

  public String getCharset() {
    return charset;
  }

  public boolean isOverrideCharset() {
    return overrideCharset;
  }

  public ConnectionType getConnectionType() {
    return connectionType;
  }

  public String getCdataInternalPath() {
    return cdataInternalPath;
  }

  public DataStream getStream() {
    return stream;
  }

  public ConnectionListener getListener() {
    return listener;
  }

  public void setListener(ConnectionListener listener) {
    this.listener = listener;
  }

  public ConnectionInterceptor getInterceptor() {
    return interceptor;
  }

  public DataStream getOtherStream() {
    return otherStream;
  }

  public Request getContext() {
    return context;
  }

  public CancellationToken getCancellation() {
    return cancellation;
  }

  public PropertyBag getProperties() {
    return properties;
  }

  public Logger getLogger() {
    return connection.getLogger();
  }

  public KeyStore getTrustStore() {
    return trustStore;
  }

  public static void debug(String message) {
    if (!debugEnabled) return;
    String now = Clock.now().format("HH:mm:ss.SSS");
    // Stack index 2 is the caller of debug, because 0 is getStackTrace and 1 is debug itself.
    String caller = Thread.currentThread().getStackTrace()[2].getClassName()
            + "#" + Thread.currentThread().getStackTrace()[2].getMethodName();
    // Output is a time such as 09:15:02.137 followed by the caller in brackets, then the message
    // on a new line after a tab and ">>".
    String template = "{0} [{1}]\r\n\t>> {2}\n";
    String[] args = new String[] { now, caller, message };
    System.out.println(StringUtils.format(template, args));
  }

}
