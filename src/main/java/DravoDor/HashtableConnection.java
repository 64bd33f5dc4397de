/*
 * Serves connection properties from a caller-supplied Hashtable, keyed by lowercase names, through
 * the ConnectionImpl interface. Property lookups, boolean and int conversion, and the date format
 * options are all built on getProperty. The format options are created on first request and cached
 * in fields, so property changes after that first call don't affect them. Logging goes to the
 * wrapped connection when one is given, and to the default logger otherwise.
 */
package DravoDor;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Simple ConnectionImpl facade for <code>Hashtable</code>.
 */
public class HashtableConnection implements ConnectionImpl {

  /**
   * Holds the caller's table itself, so changes on either side are visible to the other.
   */
  private Hashtable properties;
  private ConnectionProps connection;
  private FormatOptions dateTimeOptions;
  private FormatOptions sourceDateOptions;
  private FormatOptions defaultOptions;
  /**
   * Returned as is by getQueryIdHeader; no method here changes it.
   */
  private String queryIdHeader = "Q-Id";

  /**
   * Wraps a <code>Hashtable</code> in a <code>ConnectionImpl</code>.
   * @param properties the table of properties
   * @param connection the connection used for logging, may be null
   */
  public HashtableConnection(Hashtable properties, ConnectionProps connection) {
    this.properties = new Hashtable();
    this.properties = properties;
    this.connection = connection;
  }

  @Override
  public String getVersion() {
    return null;
  }

  @Override
  public String getVendor() {
    return null;
  }

  @Override
  public List<String> getPropertyNames() {
    // Lists the keys exactly as stored, in the Hashtable's enumeration order; each key must be a
    // String or the cast fails.
    List names = new ArrayList();
    Enumeration keys = properties.keys();
    while (keys.hasMoreElements())
      names.add((String) keys.nextElement());
    return names;
  }

  @Override
  public Session getSession(){
    throw new RuntimeException("Not implemented");
  }

  @Override
  public ConnectionState getConnectionState(){
    throw new RuntimeException("Not implemented");
  }

  @Override
  public TypeMap getTypeMap(){
    throw new RuntimeException("Not implemented");
  }

  @Override
  public Channel openChannel(boolean isLocalChannel) throws Exception{
    throw new RuntimeException("Not implemented");
  }

  @Override
  public String getProperty(String propertyName) {
    // Lowercases the requested name but not the stored keys, so only keys stored in lowercase
    // match; a null name throws NullPointerException.
    return (String) properties.get(propertyName.toLowerCase());
  }

  @Override
  public void setProperty(String propertyName, String value) throws Exception {
    // Adds only names not yet present, so the first value for a name wins and later calls are
    // ignored.
    if (!properties.containsKey(propertyName.toLowerCase()))
      properties.put(propertyName.toLowerCase(), value);
  }
  
  @Override
  public MetaRecord[] getPrimaryKeys(String tableName, String cSchemaName, String cSchemaPattern) throws Exception{
    throw new Exception("Not implemented");
  }

  @Override
  public MetaRecord[] getColumns(String tableName, String cSchemaName, String cSchemaPattern) throws Exception{
    throw new Exception("Not implemented");
  }

  @Override
  public Column[] getProcedures(String tableName, String cSchemaName, String cSchemaPattern) throws Exception{
    throw new Exception("Not implemented");
  }
  
  @Override
  public Object getObject(Key key){
    return null;
  }

  @Override
  public String getQueryIdHeader() {
    return queryIdHeader;
  }

  @Override
  public void setConnectionListener(ConnectionListener listener){}

  @Override
  public Statement getStatementByName(Input statementName){
    return null;
  }

  @Override
  public MetaData getMetaData() throws Exception{
    throw new RuntimeException("Not implemented");
  }

  @Override
  public ServerInfo getServerInfo() {
    throw new RuntimeException("Not implemented");
  }

  @Override
  public Row getXaResource() {
    throw new RuntimeException("Not implemented");
  }

  @Override
  public ResultSetMetaData getResultSetMetaData() {
    throw new RuntimeException("Not implemented");
  }

  @Override
  public Object unwrap(Class iface){
    throw new RuntimeException("Not implemented");
  }

  @Override
  public void logMessage(int level, FluentBuilder logger, String message, Object... params){
    throw new RuntimeException("Not implemented");
  }

  @Override
  public Hashtable<String, ColumnCollection> getColumnInfo(Input tableName) throws Exception{
    throw new RuntimeException("Not implemented");
  }

  @Override
  public SchemaInfo getSchema(){
    throw new RuntimeException("Not implemented");
  }

  @Override
  public int getTransactionIsolation(){
    throw new RuntimeException("Not implemented");
  }

  @Override
  public RequestContext getHoldability(){
    throw new RuntimeException("Not implemented");
  }

  @Override
  public void close() throws AuthException{
    throw new RuntimeException("Not implemented");
  }

  @Override
  public NetworkSession getNetworkSession() {
    throw new RuntimeException("Not implemented");
  }

  /**
   * Returns a logger to log to.  This may be a dummy logger.
   * @return an instance of <code>Logger</code>
   */
  @Override
  public Logger getLogger() {
    // A null connection passed to the constructor falls back to the default logger.
    if (connection == null)
      return LoggerFactory.getDefaultLogger();
    else
      return connection.getLogger();
  }
  /**
   * Returns the formatting options to use when converting To and From
   * java.util.Dates to and from Strings.
   * @return an instance of <code>FormatOptions</code>
   */
  @Override
  public FormatOptions getDateTimeFormatOptions() {
    // The convertdatetimetogmt property drives both the reports-GMT and convert-to-GMT flags here,
    // whereas the source options take ReportsGMTTime.
    if ( dateTimeOptions == null ){
      dateTimeOptions = FormatOptions.factory.create();
      dateTimeOptions.setUseGmtForDates(getBooleanProperty("UseGMTForDates", false));
      dateTimeOptions.setReportsGmtTime(getBooleanProperty("convertdatetimetogmt", false));
      dateTimeOptions.setConvertToGmt(getBooleanProperty("convertdatetimetogmt", false));
      try{
        // A failure to resolve the current zone is ignored, and the remaining options are still
        // set.
        dateTimeOptions.setTimeZone(FormatOptions.zone("Current"));
      }catch(Exception e){
      }
      // Each of the three formats uses its property when non-empty, and otherwise the default
      // given here.
      String s = getProperty("DateTimeStringFormat");
      if (StringUtils.isNullOrEmpty(s))
        s = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
      dateTimeOptions.setDateTimeFormat(s);
      s = getProperty("DateStringFormat");
      if (StringUtils.isNullOrEmpty(s))
        s = "yyyy-MM-dd";
      dateTimeOptions.setDateFormat(s);
      s = getProperty("TimeStringFormat");
      if (StringUtils.isNullOrEmpty(s))
        s = "HH:mm:ss.fff";
      dateTimeOptions.setTimeFormat(s);
      dateTimeOptions.setPreferredDateFormats(new String[]{});
      dateTimeOptions.setSide(FormatOptions.Side.Client);
      dateTimeOptions.setBooleanAsBit(Boolean.valueOf(getBooleanProperty("BooleanAsBit", false)));
    }

    return dateTimeOptions;
  }

  @Override
  public FormatOptions getSourceDateFormatOptions() {
    // ReportsGMTTime defaults to true here, and the date format is always yyyy-MM-dd, with no
    // property consulted.
    if (sourceDateOptions == null){
      sourceDateOptions = FormatOptions.factory.create();
      sourceDateOptions.setUseGmtForDates(getBooleanProperty("UseGMTForDates", false));
      sourceDateOptions.setConvertToGmt(getBooleanProperty("convertdatetimetogmt", false));
      sourceDateOptions.setReportsGmtTime(getBooleanProperty("ReportsGMTTime", true));
      // PreferredDateFormats is passed as a single-entry array without splitting.
      sourceDateOptions.setPreferredDateFormats(new String[]{getProperty("PreferredDateFormats")});
      if (!StringUtils.isNullOrEmpty(getProperty("SourceDatetimeStringFormat")))
        sourceDateOptions.setDateTimeFormat(getProperty("SourceDatetimeStringFormat"));
      else
      sourceDateOptions.setDateTimeFormat("yyyy-MM-dd'T'HH:mm:ss.fffzzz");
      sourceDateOptions.setDateFormat("yyyy-MM-dd");
      sourceDateOptions.setReplaceInvalidDatesWithNull(getBooleanProperty("replaceinvaliddateswithnull", false));
      // Either ReplaceInvalidValuesWithNull or ReplaceInvalidTypesWithNull being true turns on
      // invalid-value replacement.
      sourceDateOptions.setReplaceInvalidValuesWithNull(getBooleanProperty("ReplaceInvalidValuesWithNull", false) || getBooleanProperty("ReplaceInvalidTypesWithNull", false));
      sourceDateOptions.setSide(FormatOptions.Side.Server);
      sourceDateOptions.setDefaultTimestampScale(getIntProperty("defaulttimestampscale", 3));
      // An empty EmptyDateValue is stored as null.
      sourceDateOptions.setEmptyDateValue(StringUtils.defaultIfEmpty(getProperty("EmptyDateValue"), null));
    }
    return sourceDateOptions;
  }

  @Override
  public FormatOptions getDefaultFormatOptions(){
    // Created once, with no values taken from the property table.
    if ( defaultOptions == null )
      defaultOptions = FormatOptions.factory.create();

    return defaultOptions;
  }

  /**
   * Returns the boolean property from the connection properties list
   * @param propertyName the name of the property to look up
   * @param defaultValue - the default value of the property
   * @return the Boolean representation of the property
   */
  @Override
  public boolean getBooleanProperty(String propertyName,
                                    boolean defaultValue) {
    try {
      // Any exception raised by the lookup or conversion returns defaultValue instead of
      // propagating.
      return StringUtils.toBoolean(getProperty(propertyName), defaultValue);
    } catch (Exception ex) {
      return defaultValue;
    }
  }

  /**
   * Returns the integer property from the connection properties list
   * @param propertyName the name of the property to look up
   * @param defaultValue - the default value of the property
   * @return the integer representation of the property
   */
  @Override
  public int getIntProperty(String propertyName, int defaultValue) {
    try {
      // Same fallback rule as getBooleanProperty, for integers.
      return StringUtils.toInt(getProperty(propertyName), defaultValue);
    } catch (Exception ex) {
      return defaultValue;
    }
  }

  @Override
  public Object getValue(Key key){
    throw new RuntimeException("Not implemented");
  }

  @Override
  public String getStringValue(Key key, String deflt){
    throw new RuntimeException("Not implemented");
  }

  @Override
  public String[] getStringArrayValue(Key key, String[] deflt){
    throw new RuntimeException("Not implemented");
  }

  @Override
  public boolean getBooleanValue(Key key, boolean deflt){
    // Ignores the key and always answers with the caller's default.
    return deflt;
  }

  @Override
  public int getIntValue(Key key, int deflt){
    throw new RuntimeException("Not implemented");
  }

  @Override
  public String getAuthenticationScheme(){
    throw new RuntimeException("Not implemented");
  }

  @Override
  public FeatureSet getFeatureSet(){
    throw new RuntimeException("Not implemented");
  }
}
