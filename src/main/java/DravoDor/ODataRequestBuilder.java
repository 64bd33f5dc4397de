package DravoDor;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Builds OData request parameters, key predicates and request bodies.
 */
public class ODataRequestBuilder {

  /** The datetime offset format. */
  private String dateTimeOffsetFormat = "yyyy-MM-dd'T'HH:mm:ss.fffzzz";
  
  /** The datetime format. */
  private String dateTimeFormat = "yyyy-MM-dd'T'HH:mm:ss";
  
  /** The date format. */
  private String dateFormat = "yyyy-MM-dd";
  
  /** The context. */
  protected Request context = null;
  
  /** The request data. */
  protected PropertyBag requestData = null;
  
  /** The service url. */
  protected String serviceUrl = "";
  
  /** The use nullable keys. */
  protected boolean useNullableKeys = false;
  
  /** The use E tags. */
  protected boolean useETags = true;
  
  /** The include reference column. */
  protected boolean includeReferenceColumn = false; // supports ParentReference column
  
  /** The parent reference name. */
  protected String parentReferenceName = "ParentReference";
  
  /** The exclude control info. */
  protected boolean excludeControlInfo = false;
  
  /** The conn. */
  protected RequestContext conn = null;
  
  /** The odata version. */
  protected String odataVersion = "";
  
  /** The format. */
  protected String format = "";
  
  /** The timezone. */
  protected String timezone = null;
  
  /** The use select. */
  protected boolean useSelect = true;
  
  /** The allow null keys. */
  protected boolean allowNullKeys = false;
  
  /** Determines if navigation columns are processed as '@odata.bind' columns. */
  protected boolean bindOnNavigations = false;
  /** The only bind on navigations. */
  protected boolean onlyBindOnNavigations = false;      // determines whether only navigation columns are processed as '@odata.bind' columns
  /** The sort keys. */
  protected boolean sortKeys = false;                   // build key predicate using literals in sort order
  /** The supports binds. */
  protected boolean supportsBinds = true;
  
  /** The use csrf token. */
  protected boolean useCsrfToken = false;
  
  /** The enable atomic batch. */
  protected boolean enableAtomicBatch = true;
  
  /** The enable uui dtype. */
  protected boolean enableUUIDtype = false;
  
  /** The result writer. */
  protected ResultWriter resultWriter;
  
  /** The escaper. */
  protected Escaper escaper = new Escaper();
  
  /** The allow empty key update. */
  protected boolean allowEmptyKeyUpdate = false;
  
  /** The time format. */
  private String timeFormat = "HH:mm:ss";
  
  /** The entity key filter. */
  protected boolean entityKeyFilter = false;
  
  /** The supports get on PK filter. */
  protected boolean supportsGetOnPKFilter = true;
  
  /** The allow navigation disassociation. */
  protected boolean allowNavigationDisassociation = false;
  
  /** The prefix mode. */
  protected PrefixMode prefixMode = PrefixMode.USE_PREFIX;
  
  /** The skip bind suffix. */
  private boolean skipBindSuffix = false;

  /** The result prefixes. */
  private static String[] resultPrefixes = new String[]{"d_results_","d_","content_properties_","properties_"};
  
  /** The builder for stream values. */
  private StringBuilder streamBuilder = new StringBuilder();
  
  /** The buffer for stream values. */
  private byte[] readBuffer = new byte[1023];
  
  /** The builder for truncated keys. */
  private StringBuilder keyBuffer = new StringBuilder();
  
  /**
   * configure.
   * 
   * @param request The request context
   */
  protected void configure(Request request) throws AuthException {
    context = request;
    requestData = request.createBag();
    conn = (RequestContext) request.getAttribute("connection");
    
    ConnectionSettings.applySettings(request, requestData, conn);
    
    StringUtils.setDefault(requestData, Constants.METADATA_KEY, Constants.METADATA_VALUE);
    StringUtils.copyOptions(request.getOptions(), requestData, false);
    
    // A test file forces sorted key literals. Hashtable enumeration order is unspecified, so
    // without sorting, composite key predicates could change order from run to run.
    if(!sortKeys && !StringUtils.isEmpty(conn.getProperty("HTTPTestFile"))) sortKeys = true;
    
    if(!StringUtils.isEmpty(conn.getProperty("DateTimeFormat"))) {
      setDateTimeFormat(conn.getProperty("DateTimeFormat"));
    }
    
    if(!StringUtils.isEmpty(conn.getProperty("DateFormat"))) {
      setDateFormat(conn.getProperty("DateFormat"));
    }
    
    if(!StringUtils.isEmpty(conn.getProperty("DateTimeOffsetFormat"))) {
      setDateTimeOffsetFormat(conn.getProperty("DateTimeOffsetFormat"));
    }
    
    if(!StringUtils.isEmpty(conn.getProperty("ServerTimeZone"))) {
      setTimezone(conn.getProperty("ServerTimeZone"));
    }
    
    // These flags can only be switched on here. A value already set to true is never cleared by
    // the connection.
    if(!bindOnNavigations) bindOnNavigations = conn.getBoolean("BindOnNavigations", false);
    if(!onlyBindOnNavigations) onlyBindOnNavigations = conn.getBoolean("OnlyBindOnNavigations", false);
    // The connection value wins, with the current field value as the default.
    supportsBinds = conn.getBoolean("SupportsBinds", supportsBinds);
    allowEmptyKeyUpdate = conn.getBoolean("AllowEmptyKeyUpdate", allowEmptyKeyUpdate);

    // The bag always ends up holding the final formats, including defaults when no override was
    // configured.
    requestData.setValue("datetimeoffsetformat", dateTimeOffsetFormat);
    requestData.setValue("datetimeformat", dateTimeFormat);
    requestData.setValue("dateformat", dateFormat);

    // The service url is taken from the connection only when none is set. It may stay null if Url
    // is missing.
    if(StringUtils.isEmpty(serviceUrl)) {
      serviceUrl = conn.getProperty("Url");

      // ensure the service url has a base path we can append to
      if(serviceUrl!=null && (serviceUrl.endsWith("$metadata") || serviceUrl.endsWith("$metadata/"))) {
        // The cut keeps the slash before "$metadata", so "svc/$metadata/" becomes "svc/".
        serviceUrl = serviceUrl.substring(0,serviceUrl.indexOf("$metadata"));
      }else if(serviceUrl!=null && serviceUrl.lastIndexOf("/")!=serviceUrl.length()-1) {
        // Any other url gets a trailing slash, so relative paths can be appended directly.
        serviceUrl = serviceUrl+"/";
      }
    }
    
    supportsGetOnPKFilter = conn.getBoolean("SupportsGetOnPKFilter", true);
    useETags = conn.getBoolean("useetags", useETags);
    includeReferenceColumn = conn.getBoolean("IncludeReferenceColumn", includeReferenceColumn);
    // ExcludeSelect is inverted, so $select is used by default.
    useSelect = conn.getBoolean("ExcludeSelect", false)==false;
    useCsrfToken = conn.getBoolean("UseCSRFToken", useCsrfToken);
    // This is read from the bag and not from the connection, so options copied into the bag above
    // can set it. It defaults to true.
    enableAtomicBatch = StringUtils.toBoolean(requestData.getString("EnableAtomicBatchOperations"), true);
    enableUUIDtype = conn.getBoolean("EnableUUIDDataType", false);
    excludeControlInfo = conn.getBoolean("ExcludeControlInformationRootType", excludeControlInfo);
    allowNavigationDisassociation = conn.getBoolean("AllowNavigationDisassociation", allowNavigationDisassociation);

    // force a csrf token request early
    NodeWrapper command = (NodeWrapper)request.getAttribute("query");

    // Only write commands and batches need a token, so reads never trigger the extra request.
    if(useCsrfToken && command!=null && command.getCommandType()!=null && (command.getCommandType()==CommandType.UPDATE || 
       command.getCommandType()==CommandType.INSERT || command.getCommandType()==CommandType.UPSERT || 
       command.getCommandType()==CommandType.DELETE || command.isBatch())) {
      ensureCsrfToken();
    }

    // On UPDATE, a non-collection navigation column with an empty or "null" value is written as an
    // @odata.bind entry, so the relation can be cleared.
    if(command!=null && command.getCommandType()==CommandType.UPDATE) {
      ColumnCollection cols = SettingsCopier.buildColumns(request, conn.getDefaultCatalog(), 
        resolveSchemaOr(conn,requestData,command.getCommand().getTableRef()), command.getCommand().getEntityName());

      for(SelectItem column1:command.getCommand().getColumns()) {
        try {
          Column column2 = cols.getColumnByName(column1.getName());
  
          String val = column1.isNull()?null:SettingsCopier.findValue(command.getCommand().getColumns(),column1.getName());
  
          if(bindOnNavigations && (StringUtils.isEmpty(val) || StringUtils.isEqual(val, "null")) && !StringUtils.isEmpty(column2.getString("other:navproperty")) &&
            !StringUtils.toBoolean(column2.getString("other:iscollection"), false)) { // empty values for navigation columns
            
            // navigation attribute
            requestData.setValue("propertyname#", column2.getString("other:navproperty") + "@odata.bind");
            // The literal text null is stored. propertyisnull tells a real null apart from that
            // text.
            requestData.setValue("propertyvalue#", (val==null?"null":val));
            requestData.setValue("propertyisnull#", (val==null)+"");
            requestData.setValue("propertytype#", column2.getString("other:internaldatatype"));
          }
        }catch(AuthException ex) {
          // In batch mode a failing column is skipped so the remaining columns are still
          // processed; otherwise the error propagates.
          if(!isBatchMode()) throw ex;
        }
      }
    }
  }

  public String getDateTimeFormat() {
    return dateTimeFormat;
  }

  public String getDateFormat() {
    return dateFormat;
  }

  public String getDateTimeOffsetFormat() {
    return dateTimeOffsetFormat;
  }

  public void setDateTimeOffsetFormat(String format) throws AuthException {
    // Field and bag are updated together so later formatting and the request data agree.
    dateTimeOffsetFormat = format;
    requestData.setValue("datetimeoffsetformat", format);
  }

  public void setDateTimeFormat(String format) throws AuthException {
    dateTimeFormat = format;
    requestData.setValue("datetimeformat", format);
  }

  public void setDateFormat(String format) throws AuthException {
    dateFormat = format;
    requestData.setValue("dateformat", format);
  }

  public void setTimezone(String timezone) throws AuthException {
    this.timezone = timezone;
    requestData.setValue("convertToTimezone", timezone);
  }

  /**
   * append unique.
   * 
   * @param member the member
   * @param target the target
   * @param unique the unique
   */
  public static void appendUnique(String member, StringBuilder target, List<String> unique) {
    // A null list disables the duplicate check. With a list, appending "A", "B", "A" gives "A,B".
    if(unique==null || !unique.contains(member)) {
      if(unique!=null) unique.add(member);
      if(target.length()>0) target.append(",");
      
      target.append(member);
    }
  }
  
  /**
   * set version header.
   * 
   * @param params The keyed property bag for web requests
   */
  protected void setVersionHeader(PropertyBag params) throws AuthException
  {
    params.setValue("odataversion",getODataVersion()+"");
  }
      
  /**
   * resolve format.
   * 
   * @param column         The table metadata
   * @param conn          The connection properties
   * @return The resolved result
   */
  protected String resolveFormat(TableInfo column,ConnectionProps conn) {
    String jsonFormat = null;
    
    // Priority is the forced format, then DataFormat unless it is "AUTO", then the column's
    // content type hint. The result may be null.
    if(!StringUtils.isEmpty(this.format)) {
      jsonFormat = this.format;
    }else if(!StringUtils.isEmpty(conn.getProperty("DataFormat")) &&
             !StringUtils.isEqual(conn.getProperty("DataFormat"), "AUTO")) {
      jsonFormat = conn.getProperty("DataFormat");
    }else {
      // column based metadata can provide hints for request formating
      jsonFormat = column.getProperty("other:ContentType");
    }

    return jsonFormat;
  }

  /**
   * sets the format.
   * 
   * @param request     The target row values
   * @param column      The table metadata
   */
  protected void setFormat(PropertyBag request, TableInfo column) throws AuthException
  {
    if(!StringUtils.isEmpty(this.format)) {
      // forced format
      request.setValue("format",this.format);
    }else if(!StringUtils.isEmpty(column.getProperty("other:ContentType"))) {
      // column based metadata can provide hints for request formating
      request.setValue("format",column.getProperty("other:ContentType"));
    }
  }

  /**
   * Gets the OData version from the connection context.
   * 
   * @return A string representation of the odata version.
   */
  protected String getODataVersion() throws AuthException {
    return resolveODataVersion(odataVersion,conn);
  }

  /**
   * resolve odata version.
   * 
   * @param odVersion     The od version
   * @param conn          The connection properties
   * @return The resolved result
   */
  public static String resolveODataVersion(String odVersion,ConnectionProps conn) throws AuthException {
    // Resolution order: explicit version, connection ODataVersion unless it is AUTO in any case,
    // the version detected from headers, the test file name, then the Url and its metadata. The
    // default is "3.0".
    String ODataVersion = "3.0";
    if(!StringUtils.isEmpty(odVersion)) return odVersion;
    
    if(!StringUtils.isEmpty(conn.getProperty("ODataVersion")) &&
         !conn.getProperty("ODataVersion").toUpperCase().equals("AUTO")) {
      return conn.getProperty("ODataVersion");
    }else if(!StringUtils.isEmpty(conn.getProperty("_DetectedODataVersion"))) {
      // version detected by a prior call
      return conn.getProperty("_DetectedODataVersion");
    }else if(!StringUtils.isEmpty(conn.getProperty("HTTPTestFile"))) {
      // try and deduce a version from the name of the file
      String url = conn.getProperty("HTTPTestFile");
      String detected = VersionDetector.detectVersion(url);
      
      if(!StringUtils.isEmpty(detected)) return detected;
    }else if(!StringUtils.isEmpty(conn.getProperty("Url"))) {
      // attempt to determine the version from the url or the endpoint metadata
      String url = conn.getProperty("Url");
      String detected = VersionDetector.detectVersion(url);
      
      if(!StringUtils.isEmpty(detected)) return detected;
      
      try {
        MetadataTable metadata = new MetadataTable();
        
        // The first table or procedure that carries a non-empty version wins. Any failure falls
        // through to "3.0".
        metadata.addTable(conn.getTableMetadata(null, null, null));
        metadata.addTable(conn.getProcedureMetadata(null, null, null));
        
        for(int i=0;i<metadata.size();i++) {
          String tableVersion = metadata.getValueAt(i, "other:odataversion");
          if(!StringUtils.isEmpty(tableVersion)) return tableVersion;
        }
      }catch(Exception err) {
        // request failed - log a warning, use default version
        ((RequestContext)conn).log(3,LogCategory.METADATA,"Unable to detect odata version from tables metadata.");
      }
      
    }
    
    return ODataVersion;
  }

  /**
   * Builds a formatted key predicate for a property/value collection.
   * 
   * @param columns         The properties with the key relations
   * @param href          The name of the table
   * @param odataTypeVersion         The od version
   * @param isEntities          Flags that key surrounded with parenthesis
   * @param values           The request with value collections
   * @param previousKey      The key value used when no value collection is given
   * @return   A formatted key predicate based on the settings provided
   */
  protected String buildKey(Hashtable<String,ODataProperty> columns,String href,double odataTypeVersion,boolean isEntities,PropertyBag values,String previousKey) throws AuthException {
    return this.buildKey(columns,resolveTable(null,context,values==null?requestData:values,"", "",href,true),odataTypeVersion,isEntities,values,previousKey);
  }

  /**
   * Builds a formatted key predicate for a property/value collection.
   * 
   * @param columns         The properties with the key relations
   * @param tableInfo          The table metadata
   * @param odataTypeVersion         The od version
   * @param isEntities          Flags that key surrounded with parenthesis
   * @param values           The request with value collections
   * @param previousKey      The key value used when no value collection is given
   * @return   A formatted key predicate based on the settings provided
   */
  protected String buildKey(Hashtable<String,ODataProperty> columns,TableInfo tableInfo,double odataTypeVersion,boolean isEntities,PropertyBag values,String previousKey) throws AuthException 
  {
    StringBuilder key = new StringBuilder();
    String href = tableInfo.getProperty("other:TableHref");

    if(columns != null)
    {
      Enumeration<String> keys = columns.keys();
      ArrayList<ODataProperty> keyList = new ArrayList<ODataProperty>();
      boolean isEmptyKey = false;

      while(keys.hasMoreElements()) {
        ODataProperty odataProperty = columns.get(keys.nextElement());

        if(odataProperty.selected) {
          keyList.add(odataProperty);

          // Once an empty key value is seen, checking stops. With no value collection (previousKey
          // path), alternate keys are never tried.
          if(!isEmptyKey && values!=null) {
            isEmptyKey = StringUtils.isEmpty(values.getString(StringUtils.valueOrDefault(odataProperty.columnName, odataProperty.propertyName)));
          }
        }
      }

      // an empty key value lets a complete alternate key group take its place
      if(isEmptyKey) {
        // Alternate keys replace the primary key only when a complete alternate group was found.
        ArrayList<ODataProperty> alternateKeyCollection = findAlternateKeys(values, columns);

        if(alternateKeyCollection.size()>0) {
          keyList = alternateKeyCollection;
        }
      }

      String[] namedKeys = null;

      // Entries for values skipped by shouldWriteValue stay unfilled at the end of namedKeys; only the
      // first cnt entries are sorted and appended below.
      if(sortKeys) namedKeys = new String[keyList.size()];
      
      int cnt = 0;
      
      for(ODataProperty value:keyList) {
        String propertyName = value.columnName;

        if(StringUtils.isEmpty(propertyName)) propertyName = value.propertyName;
            
        String edmType = value.edmType;

        // The data type is set be the property
        if(StringUtils.isEmpty(edmType)) edmType = dataTypeName(value.dataType);

        // copy the assigned value to the target key
        String paramValue = "";
        if(values!=null) {
          // try to extract the relevant key column from the value collection
          if(!StringUtils.isEmpty(value.columnName)) paramValue = values.getString(value.columnName);
          // The fallback to propertyName happens only when the columnName lookup yields null, not
          // when it yields an empty string.
          if(paramValue==null) paramValue = values.getString(value.propertyName);
        }else {
          // key passed in column
          paramValue = previousKey;
        }

        if(shouldWriteValue(value,paramValue)) {
          String encodedValue = ValueFormatter.formatValue(edmType, paramValue, odataTypeVersion, ValueFormatter.prefixFor(value,prefixMode), false, dateFormat, dateTimeFormat, dateTimeOffsetFormat, this.timezone, true);

          if(key.length()==0)
            key.append(href+"(");
          
          // combined keys and alternate groups use named keys
          if(keyList.size()>1 || value.attributes.get("alternatekeygroups")!=null) {
            if(!sortKeys) {
              key.append((cnt>0?",":"")).append(StringUtils.percentEncode(propertyName)+"="+encodedValue);
              cnt++;
            }else
              namedKeys[cnt++] = StringUtils.percentEncode(propertyName)+"="+encodedValue;
          }else {
            key.append(encodedValue);
          }
        }
      }

      // sort named keys
      if(sortKeys) {
        // The full "name=value" text is sorted, so order follows the quoted property names.
        Arrays.sort(namedKeys, 0, cnt);

        for(int i=0;i<cnt;i++) {
          key.append((i>0?",":"")).append(namedKeys[i]);
        }
      }

      // An empty string is returned when no key value could be written.
      if(key.length()>0)
        key.append(")");
    }else if(values != null) {
      // Key columns are counted only up to two; the count only decides between positional and
      // named form.
      int cnt = 0;
      Column[] localRelations = SettingsCopier.loadColumns(context,tableInfo.getSchema(),tableInfo.getCatalog(),tableInfo.getName());
      for (int i = 0; i < localRelations.length; i++) {
        if(StringUtils.toBoolean(localRelations[i].getString("other:internalkey"),false)) cnt++;
        
        if(cnt>1) break;
      }
      
      for (int i = 0; i < localRelations.length; i++) {
        Column value = localRelations[i];
        
        boolean isKey = StringUtils.toBoolean(value.getString("other:internalkey"),false);
        String propertyName = value.getString("other:internalcolumnname");
        
        if(StringUtils.isEmpty(propertyName))
          propertyName = value.getName();
          
        String propertyType = value.getString("other:internaldatatype");
        
        // The data type is set be the property
        if(StringUtils.isEmpty(propertyType))
          propertyType = dataTypeName(value.getDataType());
        
        String propertyValue = values.getString(propertyName);
        
        if(isEntities)
          propertyValue = values.getString(propertyName);
        
        // A missing string key is still written, with an empty value. Missing keys of other types
        // are left out.
        if(isKey && propertyValue==null && propertyType.equals("Edm.String")) {
          // strings can be empty characters
          propertyValue = "";
        }

        if(isKey && propertyValue!=null) {
          String encodedValue = ValueFormatter.formatValue(propertyType, propertyValue, odataTypeVersion, ValueFormatter.prefixFor(value,prefixMode), false, dateFormat, dateTimeFormat, dateTimeOffsetFormat, this.timezone, true);

          if(key.length()==0)
            key.append(href+"(");
          else
            key.append(",");
            
          // combined keys need to use named keys
          if(cnt>1) key.append(StringUtils.percentEncode(propertyName)+"="+encodedValue);
          else key.append(encodedValue);
        }
      }

      if(key.length()>0)
        key.append(")");
    }
    
    return key.toString();
  }
  
  /**
   * builds a formatted key using the table and condition specified.
   * 
   * @param where           The condition with the key values
   * @param column          The table metadata
   * @param odataTypeVersion The od version
   * @return A formatted key
   */
  protected String buildWhereKey(SimpleExpression where,TableInfo column,double odataTypeVersion) throws AuthException {
    if(where==null) return "";
    
    StringBuilder key = new StringBuilder();
    int cnt = 0;
    String href = column.getProperty("other:TableHref");
    String parentTable = null;
    String relationType = column.getProperty("other:TableKind");
    
    // Navigation tables address their parent. The parent name comes from TableParentName, or else
    // from the second-to-last href segment, e.g. "svc/Customers/Orders" gives "Customers". An href
    // with no slash is used whole.
    if(StringUtils.isEqual(relationType,"navigation_set") || StringUtils.isEqual(relationType,"navigation_single")) {
      // the table reference is child of another table reference
      if(!StringUtils.isEmpty(column.getProperty("other:TableParentName"))) {
        parentTable = column.getProperty("other:TableParentName");
      }else {
        int posIndex = href.lastIndexOf('/');  
        
        if(posIndex==-1) parentTable = href;
  
        if(posIndex>-1) {
          String shortHref = href.substring(0,posIndex);
          posIndex = shortHref.lastIndexOf('/');          
          parentTable = shortHref.substring(posIndex+1);
        }
      }
    }
    
    Column[] localRelations = SettingsCopier.loadColumns(context,column.getSchema(),column.getCatalog(),column.getName());

    if(!StringUtils.isEmpty(parentTable)) {
      // map the href path to the table reference for parent
      TableInfo ref = resolveTable(conn, context, requestData, column.getCatalog(), column.getSchema(), parentTable, true);
      
      // The predicate is built on the parent's href, so it reads Parent(key).
      href = ref.getProperty("other:TableHref");
    }
    
    for (int i = 0; i < localRelations.length; i++) {
      Column column1 = localRelations[i];
      
      boolean isKey = StringUtils.toBoolean(column1.getString("other:internalkey"),false);

      // Under a parent, only key columns that carry a parent entity set take part.
      if(isKey && !StringUtils.isEmpty(parentTable)) {
        // ignore non-related columns
        isKey = !StringUtils.isEmpty(column1.getString("other:parententityset"));
      }

      if(isKey) cnt++;
      
      if(cnt>1) break;
    }
    
    for (int i = 0; i < localRelations.length; i++) {
      Column column1 = localRelations[i];
      
      boolean isKey = StringUtils.toBoolean(column1.getString("other:internalkey"),false);
      
      if(isKey && !StringUtils.isEmpty(parentTable)) {
        // ignore non-related columns
        isKey = !StringUtils.isEmpty(column1.getString("other:parententityset"));
      }

      if(isKey) {
        String propertyName = column1.getString("other:internalcolumnname");
          
        if(StringUtils.isEmpty(propertyName))
          propertyName = column1.getName();
          
        String propertyType = column1.getString("other:internaldatatype");
        
        // The data type is set be the property
        if(StringUtils.isEmpty(propertyType)) propertyType = dataTypeName(column1.getDataType());

        String propertyValue = SettingsCopier.getFilterValue((Condition) where,column1.getName());

        if(propertyValue==null && propertyType.equals("Edm.String")) {
          // strings can be empty characters
          propertyValue = "";
        }
        if(propertyValue!=null) {
          String encodedValue = null;
          
          // Date columns flagged UpdateDateTime are parsed as local time and written with
          // dateFormat, bypassing the generic formatter.
          if(StringUtils.toBoolean(column1.getString("UpdateDateTime"),false) && propertyType.equals("Edm.Date")) 
            encodedValue = DateTime.parseLocal(propertyValue,false).format(this.dateFormat,false);
          else 
            encodedValue = ValueFormatter.formatValue(propertyType, propertyValue, odataTypeVersion, ValueFormatter.prefixFor(column1,prefixMode), false, dateFormat, dateTimeFormat, dateTimeOffsetFormat, this.timezone, true);

          if(key.length()==0)
            key.append(href).append("(");
          else
            key.append(",");
            
          // combined keys need to use named keys
          if(cnt>1) key.append(StringUtils.percentEncode(propertyName)+"="+encodedValue);
          else key.append(encodedValue);
        }
      }
    }
    
    if(key.length()>0)
      key.append(")");
    
    return key.toString();
  }

  /**
   * apply url keys.
   * 
   * @param row            The response row
   * @param context The request
   * @param url           The url with the key predicate
   * @param keys           The key columns
   */
  private void applyUrlKeys(PropertyBag row,Request context,String url,ColumnCollection keys) throws AuthException {
    // Only absolute http urls that contain a key predicate are parsed.
    if(!StringUtils.isEmpty(url) && url.toLowerCase().startsWith("http") && url.indexOf("(")>-1) {
      String[] bits = ValueFormatter.splitUrl(url);
      
      // A single unnamed value, as in Products(5), goes to the first writable key column that has
      // a data type.
      if(bits.length==1 && bits[0].indexOf('=')==-1) {
        // one key will resolve to the key value
        for(int j=0;j<keys.size();j++) {
          if(keys.isDefinitelyWritable(j)) {
            String propertyType = keys.getMetadataAt(j, "other:internaldatatype");
      
            if(!StringUtils.isEmpty(propertyType)) {
              context.addValue(keys.getColumnName(j), ValueFormatter.literalValue(bits[0]));
              break;
            }
          }
        }
      }else {
        // assign named key values
        for(String bit:bits) {
          if(bit.indexOf('=')>-1) {
            String keyName = bit.substring(0,bit.indexOf('='));
            String keyValue = bit.substring(bit.indexOf('=')+1,bit.length());
            
            Column column = null;
            
            // A name that is not a column matches the first key whose internal column name starts
            // with it.
            if(!keys.containsColumn(keyName)) {
              for(int p=0;p<keys.size();p++) {
                String pv = keys.getMetadataAt(p, "other:internalcolumnname");
                
                if(!StringUtils.isEmpty(pv) && pv.indexOf(keyName)==0) {
                  column = keys.getColumn(p);
                  break;
                }
              }
            }else column = keys.getColumnByName(keyName);
            
            // Key values whose column type is unknown are dropped.
            if(column!=null && !StringUtils.isEmpty(column.getString("other:internaldatatype"))) {
              context.addValue(column.getName(), ValueFormatter.literalValue(keyValue));
            }
          }
        }
      }
    }
  }
  
  /**
   * apply response.
   * 
   * @param params         The params
   * @param isEntities          Flags that key surrounded with parenthesis
   * @param relations         The key relations
   * @param target           The result collection
   * @param affected the affected
   * @param hasKey         The has key flag on an update request
   * @param columns          The map columns
   * @param keys           The array of key columns
   */
  protected void applyResponse(PropertyBag params,boolean isEntities,Hashtable<String,String> relations,String target,int affected,boolean hasKey,Hashtable<String,String> columns,List<String> keys) throws AuthException {
    if(params.isEmpty()) {// write out a fast response
      context.getResponse().setEnabled(true);
      context.getResponse().setVector(params.getVector());
      context.getResponse().setMap(params.getMap());
    }
    
    String prefix = (!StringUtils.isEmpty(target)?target.toLowerCase():"");
    
    // flat property values
    if(isEntities && params.isEmpty()) {
      HashMap<String, Object> hashmap = params.getMap();

      java.util.Enumeration<String> keyColAlias = relations.keys();
      
      // replace the field names with the user supplied aliases
      while(keyColAlias.hasMoreElements()) {
        String name = keyColAlias.nextElement();
        
        // Alias sources are tried in this order: content_properties_, properties_, d_results_,
        // value_, then the bare name. The first hit wins, and an alias that already has a value is
        // never overwritten.
        if(hashmap.containsKey("content_properties_" + name) && !hashmap.containsKey(relations.get(name))) {
          hashmap.put(relations.get(name), hashmap.get("content_properties_" + name));
        }else if(hashmap.containsKey("properties_" + name) && !hashmap.containsKey(relations.get(name))) {
          hashmap.put(relations.get(name), hashmap.get("properties_" + name));
        }else if(hashmap.containsKey("d_results_" + name) && !hashmap.containsKey(relations.get(name))) {
          hashmap.put(relations.get(name), hashmap.get("d_results_" + name));
        }else if(hashmap.containsKey("value_" + name) && !hashmap.containsKey(relations.get(name))) {
          hashmap.put(relations.get(name), hashmap.get("value_" + name));
        }else if(hashmap.containsKey(name) && !hashmap.containsKey(relations.get(name))) {
          hashmap.put(relations.get(name), hashmap.get(name));
        }
      }

      String[] prefixes = new String[]{prefix+"_results_", prefix+"_", "link_inline_feed_entry_content_properties_", "link_inline_entry_content_properties_","link_inline_feed_entry_content_properties_", "link_inline_entry_content_properties_",
                                     "link_inline_feed_entry_properties_", "link_inline_entry_properties_","link_inline_feed_entry_properties_", "link_inline_entry_properties_"};
      
      for(String string1: params.getKeys()) {
        if(!StringUtils.isEmpty(target)) {
          // copy all values with the prefix to the current table
          for(String partialKey:prefixes) {
            if(string1.startsWith(partialKey)) {
              // The prefix is stripped, e.g. with target "orders", "orders_total" is copied as
              // "total".
              hashmap.put(string1.substring(partialKey.length()), hashmap.get(string1));
              break;
            }
          }
        }else {
          // move all result prefixed values to the default table
          for(String partialKey:resultPrefixes) {
            // "d_results_" is listed before "d_", so "d_results_x" strips to "x" and not to
            // "results_x".
            if(StringUtils.startsWith(string1,partialKey,true)) {
              String cName = string1.substring(partialKey.length());
              
              // A stripped name that is also an alias target is not copied, so the aliased value
              // set above is kept.
              if(!relations.containsValue(cName)) {
                hashmap.put(cName, hashmap.get(string1));
                break;
              }
            }
          }
        }
      }
    }

    // replace embedded link statements with inline values
    this.convertLinkValues(context.getResponse(), keys, prefix,target);

    java.util.Enumeration<String> keyColAlias = columns.keys();
    
    while(keyColAlias.hasMoreElements()) {
      String key = (String)keyColAlias.nextElement();
        
      context.addValue(key, columns.get(key));
    }
      
    context.flush();
  }

  /**
   * convert reference link values from column names to values.
   * 
   * @param params The source request values
   * @param keys The column collection
   * @param path The alternate path
   * @param target The target namespace
   */
  private void convertLinkValues(PropertyBag params, List<String> keys, String path, String target) throws AuthException 
  {
    if(keys.size() == 0) return;

    String[] paths = null;

    if(!StringUtils.isEmpty(path)) {
      paths = new String[]{path+"_results_", path+"_", "link_inline_feed_entry_content_properties_", "link_inline_entry_content_properties_","link_inline_feed_entry_content_properties_", "link_inline_entry_content_properties_",
                           "link_inline_feed_entry_properties_", "link_inline_entry_properties_","link_inline_feed_entry_properties_", "link_inline_entry_properties_"};
    }
    
    for(int i = 0; i < keys.size(); i++) {
      String name = keys.get(i);
      String key = name;
      HashMap<String, Object> map = params.getMap();
      
      if(!map.containsKey(name)) {
        if(!StringUtils.isEmpty(target)) {
          for(String partialKey:paths) {
            if(params.getMap().containsKey(partialKey + name)) {
              map.put(name, map.get(partialKey + name));
              key = name;
              break;
            }
          }
        }else {
          // use common array with singular test
          for(String partialKey:resultPrefixes) {
            if(params.getMap().containsKey(partialKey + name)) {
              map.put(name, map.get(partialKey + name));
              key = name;
              break;
            }
          }
        }
      }

      if(params.getMap().containsKey(key)) {
        String value = params.getString(key);

        if(!StringUtils.isEmpty(value)) {
          // Non-empty link values are rewritten as datetimes with milliseconds and zone.
          params.setValue(key, convertDateTime(value));
        }
      }else {
        // Names that resolve to no value are removed from the caller's list. The index steps back
        // so the element that moved into this slot is still visited.
        keys.remove(i);
        i--;
      }
    }
  }

  /**
   * Converts a datetime literal using timezone information
   * @param value The datetime string to convert
   * @return The modifed datetime response format
   */
  private String convertDateTime(String value) throws AuthException {
    DateTime dt;

    try {
      // If the value cannot be parsed with the server zone, the fallback parses it as UTC and
      // shifts it by the zone's raw offset. The raw offset does not include daylight saving.
      dt = DateTime.parseWithZone(value,this.timezone);
    }catch(Exception err) {
      int offset = 0;

      offset = DateTime.zoneOf(this.timezone).getRawOffset();

      long utcMillis = DateTime.parse(value,true).toMillis();
      
      // convert utc to extracted offset
      long dtMillis = offset>1?(utcMillis-Math.abs(offset)):(utcMillis+Math.abs(offset));

      DateTime shifted = DateTime.fromMillis(dtMillis, true);
    
      return shifted.format("yyyy-MM-dd'T'HH:mm:ss.fffzzz");
    }

    return dt.format("yyyy-MM-dd'T'HH:mm:ss.fffzzz");
  }

  /**
   * builds the request query segment that contains a copy of the response values.
   * 
   * @param headers         The http headers
   * @param params         The property bag containing a map of key values
   * @return A relative url query that containes relevant headers in the response headers
   */
  protected static String buildHeaderQuery (PropertyBag headers, PropertyBag params) throws AuthException 
  {
    StringBuilder query = new StringBuilder();
    
    String hk="responseheader:name",hv="responseheader:value";
    String hk1="odata:header_name",hv1="odata:header_value";

    // build header parameters
    for(int i=0;i<params.getCount(hk);i++) {
      // Each configured entry matches a response header by its value and writes that header's
      // value under the entry's name.
      String name = params.getStringAt(hv, i);
    
      for(int j=0;j<headers.getCount(hk1);j++) {
        if(StringUtils.isEqual(name,headers.getStringAt(hk1, j))) {
          String hValue = headers.getStringAt(hv1,j);
          
          // fail the header request with missing values
          if(StringUtils.isEmpty(hValue)) {
            // A matched header with an empty value discards every pair collected so far. Later
            // configured entries can still add pairs.
            query.setLength(0);
            break;
          }

          // write the value returned
          query.append(query.length()>0?"&":"");
          query.append(params.getStringAt(hk, i));
          query.append("=");
          query.append(StringUtils.percentEncode(hValue));
        }
      }
    }

    // build url back to resource
    String url = "";

    if(query.length()>0){
      url = headers.getString("fullurl");
      
      // Everything from the first configured header name onward is cut from fullurl, so calling
      // this again replaces the earlier pairs. For example, "Items?page=2" with the name "page"
      // becomes "Items?" before the new pairs are appended.
      if(url.contains(params.getStringAt(hk, 0)))
        url = url.substring(0,url.indexOf(params.getStringAt(hk, 0)));

      if(!url.endsWith("?") && !url.endsWith("&"))
        url += url.contains("?")?"&":"?";
      
      url += query.toString();
    }
    
    // The result is empty when no header matched.
    return url;
  }

  /** 
   * Returns the type name of a data type. 
   * 
   * @param dataType The data type
   * @return A type name
   */
  public static String dataTypeName(int dataType) 
  {
    return DataTypeNames.typeName(dataType);
  }

  /** 
   * Returns the data type category.
   * 
   * @param dataType The data type
   * @return A type kind
   */
  public static String dataTypeKind(int dataType) 
  {
    return DataTypeNames.typeKind(dataType);
  }

  /**
   * creates a routing container for body elements.
   * 
   * @param odataNsVersion         The od version
   * @return the resulting BodyFormat implementation
   */
  private BodyFormat createBodyFormat(double odataNsVersion) throws AuthException {
    // retain a protocol object for the duration of the request
    BodyFormat bodyFormat = (BodyFormat)context.getAttribute("odatabodyformat");
    
    // The request attribute is reused when present. Otherwise a new instance is made on every
    // call: version 3 or lower gets V3, anything higher gets V4.
    if(bodyFormat==null) {
      // auto instantiate based on version
      if(odataNsVersion<=3)
        bodyFormat = new BodyFormatV3();
      else
        bodyFormat = new BodyFormatV4();

      bodyFormat.setDefault(true);
    }
    
    // Formats are applied only while the body format has none, so preset formats are kept.
    if(StringUtils.isEmpty(bodyFormat.getFormat()))
      bodyFormat.setFormats(this.dateFormat, this.dateTimeFormat, this.timeFormat, this.dateTimeOffsetFormat, this.timezone);

    return bodyFormat;
  }
  
  /**
   * formats body as json content.
   * 
   * @param structProps         The property bag with values in ODBC format
   * @param odataNsVersion         The od version
   * @param schemaNamespace          The schema namespace
   * @param tName           The entity being parsed
   * @param nameSpace           The namespace
   * @param accept         The format of the request (json, xml, others)
   * @param tabPrefix          The indentation for the body parameter
   * @return    A formatted request body
   */
  protected String formatJson(Hashtable<String,ODataProperty> structProps,double odataNsVersion,String schemaNamespace,String tName,String nameSpace,String accept,String tabPrefix) throws AuthException {
    return this.formatJson(structProps,odataNsVersion,schemaNamespace,tName,nameSpace,accept,tabPrefix,false);
  }
  
  /**
   * formats body as json content.
   * 
   * @param structProps         The property bag with values in ODBC format
   * @param odataNsVersion         The od version
   * @param schemaNamespace          The schema namespace
   * @param tName           The entity being parsed
   * @param nameSpace           The namespace
   * @param accept         The format of the request (json, xml, others)
   * @param tabPrefix          The indentation for the body parameter
   * @param isBatch         The batch flag
   * @return    A formatted request body
   */
  protected String formatJson(Hashtable<String,ODataProperty> structProps,double odataNsVersion,String schemaNamespace,String tName,String nameSpace,String accept,String tabPrefix,boolean isBatch) throws AuthException {
    // For JSON, the batch flag also sorts the properties, giving a stable property order in batch
    // bodies. The Atom variant never sorts and ignores excludeControlInfo.
    return ValueFormatter.formatBody(nameSpace,buildRelations(extractProperties(structProps,isBatch),"json","  ",tabPrefix),accept,schemaNamespace,tName,structProps,odataNsVersion,createBodyFormat(odataNsVersion),this.excludeControlInfo,tabPrefix,isBatch);
  }
  
  /**
   * formats body as atom content.
   * 
   * @param structProps         The property bag with values in ODBC format
   * @param odataNsVersion         The od version
   * @param schemaNamespace          The schema namespace
   * @param tName           The entity being parsed
   * @param nameSpace           The namespace
   * @param accept         The format of the request (json, xml, others)
   * @param tabPrefix          The indentation for the body parameter
   * @return    A formatted request body
   */
  protected String formatAtom(Hashtable<String,ODataProperty> structProps,double odataNsVersion,String schemaNamespace,String tName,String nameSpace,String accept,String tabPrefix) throws AuthException {
    return this.formatAtom(structProps,odataNsVersion,schemaNamespace,tName,nameSpace,accept,tabPrefix,false);
  }
  
  /**
   * formats body as atom content.
   * 
   * @param structProps         The property bag with values in ODBC format
   * @param odataNsVersion         The od version
   * @param schemaNamespace          The schema namespace
   * @param tName           The entity being parsed
   * @param nameSpace           The namespace
   * @param accept         The format of the request (json, xml, others)
   * @param tabPrefix          The indentation for the body parameter
   * @param isBatch         The batch flag
   * @return    A formatted request body
   */
  protected String formatAtom(Hashtable<String,ODataProperty> structProps,double odataNsVersion,String schemaNamespace,String tName,String nameSpace,String accept,String tabPrefix,boolean isBatch) throws AuthException {
    return ValueFormatter.formatBody(nameSpace,buildRelations(extractProperties(structProps),"application/atom+xml","  ",tabPrefix),accept,schemaNamespace,tName,structProps,odataNsVersion,createBodyFormat(odataNsVersion),tabPrefix,isBatch);
  }
  
  /**
   * extract odata property collection.
   * 
   * @param structProps         The property bag with values in ODBC format
   * @return    The extracted relation properties
   */
  protected Vector<ODataProperty> extractProperties(Hashtable<String,ODataProperty> structProps)
  {
    return extractProperties(structProps, false);
  }
  
  /**
   * extract odata property collection.
   * 
   * @param structProps         The property bag with values in ODBC format
   * @param sortProperties      Flags that properties are visited in sorted order
   * @return    The extracted relation properties
   */
  protected Vector<ODataProperty> extractProperties(Hashtable<String,ODataProperty> structProps,boolean sortProperties)
  {
    Enumeration<String> propertyNames = structProps.keys();
    
    Vector<ODataProperty> links = new Vector<ODataProperty>();
    
    if(sortProperties) {
      String[] propertiesSorted = new String[structProps.size()];
      int count = 0;
      
      while(propertyNames.hasMoreElements()) {
        propertiesSorted[count++] = propertyNames.nextElement();
      }

      propertiesSorted = StringUtils.sortedCopy(propertiesSorted);

      for(int j=0;j<propertiesSorted.length;j++) {
        String k = propertiesSorted[j];
        
        ODataProperty property = structProps.get(k);
        
        // extract relations from the property collection
        if((property.isKey || !StringUtils.isEmpty(property.keyEntitySet) ) && !StringUtils.isEmpty(property.value)) {
          links.add(property);
          
          // Keys, and with OnlyBindOnNavigations also navigation columns, are removed from the
          // body properties so they appear only as links.
          if(property.isKey)structProps.remove(k);
          else if(onlyBindOnNavigations) structProps.remove(k);
        }
                
        // maintain reference from parent using ParentReference column value.
        if(k.equalsIgnoreCase(parentReferenceName) && includeReferenceColumn) {
          // ParentReference is always moved out of the body when IncludeReferenceColumn is on.
          links.add(property);
          structProps.remove(k);
        }
      }
    }else {
      while(propertyNames.hasMoreElements()) {
        String key = propertyNames.nextElement();

        ODataProperty property = structProps.get(key);

        // extract relations from the property collection
        if((property.isKey || !StringUtils.isEmpty(property.keyEntitySet) ) && (!StringUtils.isEmpty(property.value) || allowNavigationDisassociation && (property.value==null || property.value.length()>0))) {
          links.add(property);
          
          if(property.isKey)structProps.remove(key);
          else if(onlyBindOnNavigations) structProps.remove(key);
        }
        
        // maintain reference from parent using ParentReference column value.
        if(key.equalsIgnoreCase(parentReferenceName) && includeReferenceColumn) {
          links.add(property);
          structProps.remove(key);
        }
      }
    }
    
    return links;
  }
  
  /**
   * collect odata property collection useful for atom style link references.
   * 
   * @param columns The complete set of entity related properties
   * @param command The command wrapper providing a column to value collection
   * @return the property collection extracted from the relations and column values
   */
  protected Vector<ODataProperty> collectProperties(ColumnCollection columns,NodeWrapper command) throws AuthException
  {
    Vector<ODataProperty> links = new Vector<ODataProperty>();

    for(SelectItem targetColumn:command.getCommand().getColumns()) {
      // Command columns unknown to the entity are ignored.
      if(!columns.containsColumn(targetColumn.getName())) continue;

      Column column = columns.getColumnByName(targetColumn.getName());
          
      if(StringUtils.toBoolean(column.getString("other:isnavigation"), false) || !StringUtils.isEmpty(column.getString("other:navigationentityset"))) {
        String val = targetColumn.isNull()?null:targetColumn.getSource().getValue("", this.conn.getNameResolver().getDefaultName());

        // Empty values are dropped unless disassociation is allowed, in which case a null clears
        // the relation.
        if(StringUtils.isEmpty(val) && !allowNavigationDisassociation) continue;
        
        ODataProperty property = new ODataProperty(column);
        
        property.navProperty = column.getString("other:navproperty");
        property.value = val;
          
        links.add(property);
      }
    }
    
    return links;
  }

  /**
   * build a relational collection.
   * 
   * @param navigationColumns The key relations
   * @param accept         The format of the request (json, xml, others)
   * @param tabPrefix          The indentation
   * @param keyCondition      The value collection / condition node
   * @return A formatted body of relations
   */
  protected String buildRelations(Vector<ODataProperty> navigationColumns,String accept,String tabPrefix,String keyCondition) throws AuthException
  {
    StringBuilder childRelations = new StringBuilder();
    
    Hashtable<String,KeyGroup> bindGroups = new Hashtable<String,KeyGroup>();
    
    ODataProperty parentReferenceRelation = null;
    
    // take the parent reference out of the relations
    if(this.includeReferenceColumn) {
      for(int j=0;j<navigationColumns.size();j++) {
        if(StringUtils.isEqual(navigationColumns.elementAt(j).propertyName,this.parentReferenceName)) {
          parentReferenceRelation = navigationColumns.elementAt(j);

          navigationColumns.removeElementAt(j);
          
          break;
        }
      }
    }
    
    for(int i=0;i<navigationColumns.size();i++)
    {
      ODataProperty property = navigationColumns.elementAt(i);
      
      PropertyBag[] bindRefs = new PropertyBag[1];
      
      // Values containing "#temp" after the first character, or starting with '<', '[' or '{', are
      // resolved as reference documents into rows. Any other value is a plain key value.
      if(property.value!=null && (property.value.toLowerCase().indexOf("#temp")>0 ||
                                 property.value.indexOf('<')==0 ||
                                 property.value.indexOf('[')==0 ||
                                 property.value.indexOf('{')==0)) {
        try {
          bindRefs = ReferenceResolver.resolve(conn.getMetadataConn(),property.value, property.propertyName, property.columnName, true, true);
        }catch(Exception err) {
          throw ErrorFactory.wrap(err);
        }
      }else if(!StringUtils.isEmpty(property.value) || allowNavigationDisassociation && (property.value==null || property.value.length()>0)) {
        if(supportsBinds) {
          // Grouped properties leave bindRefs[0] null, so the check below skips them. They are
          // written after the loop by appendGroups.
          addToGroups(property,bindGroups);
        }else {  
          // reverse relation process (assume primary keys)
          String entitySetName = property.navEntitySet;
          
          if(StringUtils.isEmpty(entitySetName)) {
            entitySetName = property.keyEntitySet;
          }

          // Without bind support, the value is placed in the first writable column of the related
          // entity set and treated as its key.
          if(!StringUtils.isEmpty(entitySetName)) {
            ColumnCollection columns = SettingsCopier.loadEntityColumns(this.conn, entitySetName);
          
            for(int j=0;j<columns.size();j++) {
              if(columns.isDefinitelyWritable(j)) {
                bindRefs[0] = context.createBag();
                
                bindRefs[0].setValue(columns.getColumnName(j),property.value);
                break;
              }
            }
          }
        }
      }

      // look for a parent reference with matching ids
      if(parentReferenceRelation!=null) {
        // Only resolved rows whose ParentReference equals the parent's value are kept.
        ArrayList<PropertyBag> list = new ArrayList<PropertyBag>();
        
        for(int k=0;k<bindRefs.length;k++) {
          if(bindRefs[k]!=null && StringUtils.isEqual(bindRefs[k].getString(this.parentReferenceName), parentReferenceRelation.value))
            list.add(bindRefs[k]);
        }
        
        bindRefs = new PropertyBag[list.size()];
        
        for(int k=0;k<list.size();k++) {
          bindRefs[k] = list.get(k);
        }
      }
      
      // Properties that produced no row are not written here.
      if(bindRefs.length==0 || bindRefs[0]==null) continue;

      appendEntries(property,accept,bindRefs,tabPrefix,keyCondition,childRelations);
    }
    
    // post process the group collection with '@odata.bind' parameters
    appendGroups(childRelations,bindGroups,accept,tabPrefix,keyCondition);
    
    return childRelations.toString();
  }
  
  /**
   * Adds properties to a grouping array with duplicates.
   * 
   * @param property The property to inspect and add
   * @param bindColumns A group collection to add to
   */
  private void addToGroups(ODataProperty property,Hashtable<String,KeyGroup> bindColumns) throws AuthException {
    String[] keyNames = StringUtils.splitTrim(property.keyEntitySet, true, ',');
    String[] navProperties = StringUtils.splitTrim(property.navProperty, true, ',');
    String[] isCollection = !StringUtils.isEmpty(property.collectionFlags)?StringUtils.splitTrim(property.collectionFlags, true, ','):new String[]{"false"};
    
    // Columns that name a navigation property are grouped only when BindOnNavigations is on;
    // otherwise they produce no bind at all.
    if(navProperties!=null && !bindOnNavigations) return;

    if(navProperties==null) {
      // revert to just a remapped column value as an object field
      navProperties = new String[]{property.columnName};
    }

    // remap the value from the bind key to the primary key of the related entity
    if(keyNames.length>0 && property.isKey && !StringUtils.isEmpty(property.navEntitySet)) {
      for(Column col:SettingsCopier.buildColumns((ConnectionProps) conn, property.navEntitySet)) {
        if(col.isKey()){
          ODataProperty keyProperty = new ODataProperty(col);
          
          // assign key value 
          keyProperty.value = property.value;
          
          property = keyProperty;
          break;
        }
      }
    }
    
    // Key names, navigation properties and collection flags are read in parallel, bounded by the
    // shortest list. Entries that share a navigation property form one group, which gives a
    // composite bind.
    for(int i=0;i<keyNames.length && i<navProperties.length && i<isCollection.length;i++) {
      if(bindColumns.containsKey(navProperties[i])) {
        KeyGroup group = bindColumns.get(navProperties[i]);

        group.members.add(property);
      }else {
        KeyGroup group = new KeyGroup(keyNames[i], navProperties[i],StringUtils.toBoolean(isCollection[i], false));
        
        group.members.add(property);
        
        bindColumns.put(navProperties[i], group);
      }
    }
  }
  
  /**
   * appends remaining group arrays to the output string.
   * 
   * @param target The builder to append to
   * @param bindColumns A group collection were keys and properties are reflected based on matching values
   * @param accept         The format of the request (json, xml, others)
   * @param tabPrefix          The indentation for the body parameter
   * @param keyCondition      The value collection / condition node
   */
  private void appendGroups(StringBuilder target,Hashtable<String,KeyGroup> bindColumns,String accept,String tabPrefix,String keyCondition) throws AuthException {
    Enumeration<String> bindKeys = bindColumns.keys();
    
    while(bindKeys.hasMoreElements()) {
      String k = bindKeys.nextElement();
  
      KeyGroup group = bindColumns.get(k);
      
      PropertyBag[] refs = buildBindRefs(group.columnName,group.members,getDoubleVersion());
      
      String childRelation = formatEntity(group.columnName,context,refs,group.propertyName,group.collection,accept,tabPrefix,keyCondition);
      
      // append the result to collection
      if(target.length()>0 && accept.toLowerCase().contains("json"))
        target.append(",\r\n");

      target.append(childRelation+(accept.toLowerCase().contains("xml")?"\r\n":""));
    }
  }

  /**
   * build bind refs.
   * 
   * @param keyColumn The related entity set
   * @param members The value collection
   * @param odataVersion         The od version
   * @return the bind refs
   */
  protected PropertyBag[] buildBindRefs(String keyColumn,ArrayList<ODataProperty> members,double odataVersion) throws AuthException {
    return buildBindRefs("",keyColumn,members,odataVersion);
  }
  
  /**
   * build bind refs.
   * 
   * @param entitySet The entity set name
   * @param keyColumn The related entity set
   * @param members The value collection
   * @param odataVersion         The od version
   * @return the bind refs
   */
  protected PropertyBag[] buildBindRefs(String entitySet,String keyColumn,ArrayList<ODataProperty> members,double odataVersion) throws AuthException {
    if(!StringUtils.isEmpty(keyColumn)) {
      StringBuilder bindInstance = new StringBuilder();
      PropertyBag[] bindRefs = new PropertyBag[1];

      bindRefs[0] = context.createBag();

      boolean first = true;
      int applied = 0;

      // write relation key types
      for(ODataProperty column:members) {
          
        // A null member is only accepted when it is the sole member, and it produces the literal
        // text null.
        if(allowNavigationDisassociation && (column.value==null || StringUtils.isEqual(column.value, "null"))) {
          if(members.size()>1) {
            throw ErrorBuilder.notSupported("Updating relations with multiple keys is not supported when one of the keys is set to null!");
          }else {
            bindInstance.append("null");
            continue;
          }
        }else if(StringUtils.isEmpty(column.value) || StringUtils.isEqual(column.value, "null")) continue;

        // A value starting with "/" is used as a ready path, with no entity set and parentheses
        // around it. Otherwise two members give the form "/Set(A=1,B=2)", and a single member is
        // written without a name.
        if(!column.value.startsWith("/") && first) {
          bindInstance.append(entitySet+"/"+StringUtils.percentEncode(keyColumn)+"(");
        }

        bindInstance.append(
          ((first)?"":",")+ ((members.size()>1)?StringUtils.percentEncode(column.columnName)+"=":"")+ValueFormatter.formatValue(column.edmType, column.value, odataVersion, "",false));
        first = false;
        applied++;
        
        if(!column.value.startsWith("/") && applied == members.size()) bindInstance.append(")");
      }

      bindRefs[0].setValue("odata_bind", bindInstance.toString());

      return bindRefs;
    }

    // an invalid relation group
    throw ErrorBuilder.cannotBuild("Unable to build a bind reference to the related entity. ");
  }

  /**
   * maps a row of values to the referenced odata property collection.
   * 
   * @param structProps the output odata properties to apply values
   * @param row the source request values
   * @param odProperties the odata properties
   * @param targetMap the column to response map
   */
  protected void mapRowValues(Hashtable<String,ODataProperty> structProps,RowValues row,Hashtable<String,ODataProperty> odProperties,ColumnMap targetMap) throws AuthException {
    // match mapped fields to the incoming collection
    for(int j = 0; j < targetMap.columns.length; j++)
    {
      // flow existing request values
      String keyVal = row.getValue(targetMap.positions[j]);
      
      // assign value to collection
      if(StringUtils.isEqual(targetMap.names[j], this.parentReferenceName) && this.includeReferenceColumn) {
        // ParentReference is captured before the property check, so it is kept even without
        // matching metadata.
        ODataProperty property = new ODataProperty();

        property.propertyName = this.parentReferenceName;
        property.value = keyVal;

        structProps.put(targetMap.names[j],property);
      }
      
      // skip fields without a matching property
      if(!odProperties.containsKey(targetMap.names[j])) continue;

      ODataProperty column = odProperties.get(targetMap.names[j]);
      ODataProperty property = new ODataProperty();
      
      property.copyFrom(column);
      
      property.value = keyVal;
      String target = property.edmType;
      String columnName = property.columnName;

      // A required column rejects an empty value only when other:truenullable is explicitly false;
      // if the attribute is absent, the column counts as nullable.
      if(column.required && !StringUtils.toBoolean(column.attributes.get("other:truenullable"),true) && StringUtils.isEmpty(property.value)) {
        String message = "The column '{0}' can not be null or empty for the '{1}' operation!";
        
        throw ErrorBuilder.raise(ErrorBuilder.formatMessage(message, column.propertyName, "UPDATE/INSERT")
          .withParameter("exception.required_columns", column.propertyName).build());
      }
      // Raw properties are stored flat under their column name without any type splitting.
      if(property.isRaw) {
        structProps.put(property.columnName, property);
        continue;
      }
      
      if (target.indexOf("Edm.") == 0 || columnName.indexOf(".") <= 0) {
        // A type such as "NS.Address.Edm.String" on a column without an inner dot is cut back to
        // "NS.Address", the part before ".Edm.".
        if (target.indexOf("Edm.") > 0) {
          property.columnName = columnName;
          property.edmType = target.substring(0, target.indexOf(".Edm."));
        }

        // put remapped properties into field collection
        structProps.put(property.columnName, property);
        continue;
      }
      // Complex members carry the container type before "Edm.": with "NS.Address.Edm.String",
      // xType is "NS.Address" (the dot before "Edm." is dropped) and the member type becomes
      // "Edm.String".
      String xType = target.substring(0, target.indexOf("Edm.") - 1);

      property.edmType = target.substring(target.indexOf("Edm."));

      ODataProperty complexProperty = new ODataProperty();

      complexProperty.children = new Hashtable<String, ODataProperty>();

      complexProperty.columnName = property.columnName;

      // For a column "Address.City", the container is "Address" and the child is "City". A column
      // already prefixed with the full type has that prefix removed first.
      if (columnName.startsWith(xType)) {
        columnName = columnName.substring(xType.length());
        property.columnName = columnName.substring(columnName.indexOf(".") + 1);

        // use the value/leaf name here
        complexProperty.columnName = columnName.substring(0, columnName.indexOf("."));
      } else {
        property.columnName = columnName.substring(columnName.indexOf(".") + 1);
        complexProperty.columnName = columnName.substring(0, columnName.indexOf("."));
      }
      // Later members of the same complex type join the existing container's children instead of
      // replacing it.
      if (structProps.containsKey(complexProperty.columnName)) {
        ODataProperty existing = structProps.get(complexProperty.columnName);

        // create a linked property container
        existing.children.put(property.columnName, property);
        continue;
      }
      complexProperty.edmType = target.substring(0, target.indexOf("Edm.") - 1);

      // put remapped properties into field collection
      complexProperty.children.put(property.columnName, property);
      structProps.put(complexProperty.columnName, complexProperty);
    }
  }

  /**
   * maps a row of values to the referenced odata property collection.
   * 
   * @param structProps the output odata properties to apply values
   * @param row the source request values
   * @param odProperties the odata properties
   * @param keyMap the column to response map
   */
  protected void mapKeyValues(Hashtable<String,ODataProperty> structProps,PropertyBag row,Hashtable<String,ODataProperty> odProperties,String[] keyMap) throws AuthException {
    // match mapped fields to the incoming collection
    for(int j = 0; j < keyMap.length; j++)
    {
      String target = keyMap[j];

      // flow existing request values
      String keyVal = row.getStringAt(target,0);
      
      // skip fields without a matching property
      if(!odProperties.containsKey(target.toLowerCase())) continue;

      ODataProperty column = odProperties.get(target.toLowerCase());
      ODataProperty property = new ODataProperty();
      
      property.copyFrom(column);
      
      property.value = keyVal;

      target = property.edmType;
      String columnName = property.columnName;

      if(property.isRaw) {
        structProps.put(property.columnName, property);
        continue;
      }

      if (target.indexOf("Edm.") == 0 || columnName.indexOf(".") <= 0) {
        if (target.indexOf("Edm.") > 0) {
          property.columnName = columnName;
          property.edmType = target.substring(0, target.indexOf(".Edm."));
        }

        // put remapped properties into field collection
        structProps.put(property.columnName, property);
        continue;
      }
      // Unlike mapRowValues, this prefix keeps the trailing dot, e.g. "NS.Address.", so the
      // startsWith test below compares against it.
      String xType = target.substring(0, target.indexOf("Edm."));
      ODataProperty complexProperty = new ODataProperty();

      complexProperty.children = new Hashtable<String, ODataProperty>();

      complexProperty.columnName = property.columnName;

      if (columnName.startsWith(xType)) {
        columnName = columnName.substring(xType.length());
        property.columnName = columnName.substring(columnName.indexOf(".") + 1);

        // use the value/leaf name here
        complexProperty.columnName = columnName.substring(0, columnName.indexOf("."));
      } else {
        property.columnName = columnName.substring(columnName.indexOf(".") + 1);
        complexProperty.columnName = columnName.substring(0, columnName.indexOf("."));
      }
      if (structProps.containsKey(complexProperty.columnName)) {
        ODataProperty existing = structProps.get(complexProperty.columnName);

        // create a linked property container
        existing.children.put(property.columnName, property);
        continue;
      }
      complexProperty.edmType = target.substring(0, target.indexOf("Edm.") - 1);

      // put remapped properties into field collection
      complexProperty.children.put(property.columnName, property);
      structProps.put(complexProperty.columnName, complexProperty);
    }
  }

  /**
   * load entity info.
   * 
   * @param tName the entity name
   * @param request the request
   * @param fields the fields
   * @param aliases the field aliases
   * @param entityInfo the entity meta data
   */
  protected void loadEntityInfo(String tName, Request request, Hashtable<String, ODataProperty> fields, Hashtable<String, String> aliases, EntityInfo entityInfo) throws AuthException {
    TableInfo tInfo = resolveTable(conn, context, requestData, "", "", tName, true);
    Column[] columns = SettingsCopier.loadColumns(context, tInfo.getSchema(), tInfo.getCatalog(), tName);

    // Schema and entity name fall back to the first column's metadata, so the entity must have at
    // least one column.
    entityInfo.schema = StringUtils.valueOrDefault(tInfo.getProperty("other:schemanamespace"), columns[0].getString("other:schemanamespace"));
    entityInfo.name = StringUtils.valueOrDefault(tInfo.getProperty("other:entityname"), columns[0].getString("other:entityname"));

    for (Column tColumn: columns) {
      ODataProperty property = new ODataProperty(tColumn);

      // CData columns are excluded; only selected ones are given aliases.
      if(property.columnName!=null && !property.columnName.startsWith("CData.")) {
        if(property.selected) {
          aliases.put(property.columnName, property.propertyName);
        }

        fields.put(property.propertyName.toLowerCase(), property);
      }
    }
  }

  /**
   * appends the formated group of relations to the builder.
   * 
   * @param property the odata property describing relationships
   * @param accept the accept format
   * @param values the values to assign to relationship
   * @param tabPrefix the indentation
   * @param keyCondition the key condition
   * @param relations the relations builder
   */
  protected void appendEntries(ODataProperty property,String accept,PropertyBag[] values,String tabPrefix,String keyCondition,StringBuilder relations) throws AuthException {
    String[] navigationProperties = StringUtils.splitTrim(property.keyEntitySet, true, ',');
    String[] containerEntities = StringUtils.splitTrim(property.navEntitySet, true, ',');
    String[] containedKeys = StringUtils.splitTrim(property.navProperty, true, ',');
    
    // A key property without a navigation property binds through its own column name.
    if(containedKeys==null && property.isKey) containedKeys = new String[]{property.columnName};
    
    String[] isCollection = !StringUtils.isEmpty(property.collectionFlags)?StringUtils.splitTrim(property.collectionFlags, true, ','):new String[]{"false"};

    for(int j=0;j<navigationProperties.length;j++) {
      String childRelation = formatEntity(containerEntities[j],context,values,containedKeys[j],StringUtils.toBoolean(isCollection[j], false),accept,tabPrefix,keyCondition);
      
      // build child collection
      if(relations.length()>0 && accept.toLowerCase().contains("json"))
        relations.append(",\r\n");

      relations.append(childRelation+(accept.toLowerCase().contains("xml")?"\r\n":""));
    }
  }

  /**
   * apply the odata body elements to the entity with navigation.
   * 
   * @param tName  the table name key
   * @param context the incoming request
   * @param values the parameter collection in odata format
   * @param propertyName the odata property name
   * @param isCollection the odata property is a collection
   * @param accept the accepted text format
   * @param tabPrefix the indentation
   * @param oldKeyCondition the update key condition
   */
  private String formatEntity(String tName,Request context,PropertyBag[] values,String propertyName,boolean isCollection,String accept,String tabPrefix,String oldKeyCondition) throws AuthException {
    double odataTypeVer = getDoubleVersion();
    
    StringBuilder navigationProperty = new StringBuilder();
    EntityInfo entityInfo = new EntityInfo();
    Hashtable<String,ODataProperty> odProperty = new Hashtable<String,ODataProperty>();
    Hashtable<String,String> aliases = new Hashtable<String,String>();
    int applied = 0;
    
    // support containment collections
    Vector<String> relates = new Vector<String>();

    String odataNS = "http://docs.oasis-open.org/odata/ns";
    
    // Versions below 4 use the older data services namespace.
    if(odataTypeVer<4) odataNS = "http://schemas.microsoft.com/ado/2007/08/dataservices";
      
    for(int j=0;j<values.length;j++) {
      // extract relational links from rows
      if(supportsBinds && !StringUtils.isEmpty(values[j].getStringAt("odata_bind",0))) {
        String href = values[j].getStringAt("odata_bind",0);
        
        if(allowNavigationDisassociation && StringUtils.isEqual(href,"null")) {
          relates.add(null);
        }else {
          relates.add(values[j].getStringAt("odata_bind", 0));
        }
      }else if(this.supportsBinds && matchesKeys(tName,values[j])) { // supportsBinds to avoid secondary queries
        String key = buildKey(null,tName,getDoubleVersion(),false,values[j],"");
        relates.add(key);
      }else {
        
        // load entity metadata on first request
        if(applied==0){
          this.loadEntityInfo(tName, context, odProperty, aliases,entityInfo);
        }

        applied = 1;
        
        String keys[] = values[j].getKeys();
  
        String relatedRow = formatEntity(values[j],accept,odataTypeVer,entityInfo,odProperty,aliases,keys,"",accept.equals("application/atom+xml")?tabPrefix+"      ":tabPrefix+"  ");
        
        if(navigationProperty.length()>0 && !StringUtils.isEmpty(relatedRow)) {
          if(accept.toLowerCase().contains("json"))
            navigationProperty.append(",\r\n");
          else
            navigationProperty.append("\r\n");
        }
  
        navigationProperty.append(relatedRow);
      }
    }

    boolean hasRows = false;
    
    if(!StringUtils.isEmpty(navigationProperty.toString())) {
      hasRows = true;
        
      // A collection navigation is written as one: a feed in Atom, a bracketed array in
      // JSON.
      if(accept.equals("application/atom+xml")) {
        navigationProperty.insert(0,tabPrefix+"<link rel=\""+odataNS+"/related/"+propertyName+"\" type=\"application/atom+xml;type="+ (isCollection?"feed":"entry") +"\" title=\""+propertyName+"\">" +"\r\n"+
                                       tabPrefix+"  <m:inline>\r\n" +
                                       tabPrefix+"    <feed>\r\n");
        navigationProperty.append("\r\n"+tabPrefix+"    </feed>\r\n" +
                                       tabPrefix+"  </m:inline>\r\n" +
                                       tabPrefix+"</link>");
      }else{
        navigationProperty.insert(0,tabPrefix+"\""+ propertyName +"\": "+(isCollection?"[":"")+"\r\n");
        navigationProperty.append((isCollection?("\r\n" + tabPrefix + "]"):""));
      }
    }

    for(int j=0;j<relates.size();j++) {
      if(accept.equals("application/atom+xml")) {
        // separate inline rows from relations
        if((j==0 && hasRows) || j>0) navigationProperty.append("\r\n");
        
        if(allowNavigationDisassociation) {
          String url = StringUtils.valueOrDefault(relates.elementAt(j),"null");
          
          navigationProperty.append("<link rel=\"").append(odataNS).append("/related/").append(propertyName).append("\" ");
          navigationProperty.append("type=\"application/atom+xml;type=entry\" ");
          navigationProperty.append("href=\"").append(url).append("\" ");
          navigationProperty.append("title=\"").append(propertyName).append("\"/>");
        }else
          navigationProperty.append(tabPrefix +"<link rel=\""+odataNS+"/related/"+propertyName+"\" type=\"application/atom+xml;type=entry\" href=\""+relates.elementAt(j)+"\" title=\""+propertyName+"\"/>");
      }else{
        if(StringUtils.isEmpty(relates.elementAt(j))) {
          if(allowNavigationDisassociation) {
            navigationProperty.append(tabPrefix+"\""+ propertyName +(skipBindSuffix?"":"@odata.bind")+"\": null");
          }else {
            navigationProperty.append(tabPrefix+"\""+ propertyName +"@odata.bind\": null");
          }
        }else {
          // The first link writes the property header; for collection properties, the array opened
          // here is closed after the last link.
          if(j==0) {
            if(hasRows) navigationProperty.append(",\r\n");
            
            navigationProperty.append(tabPrefix+"\""+ propertyName +"@odata.bind\": "+(isCollection?"[\r\n":""));
          }else{
            navigationProperty.append(",\r\n");
          }
          
          navigationProperty.append(tabPrefix+"  \""+relates.elementAt(j)+"\"");
          
          if(j==relates.size()-1 && isCollection) {
            navigationProperty.append("\r\n  ]");
          }
        }
      }
    }
    
    return (navigationProperty.toString());
  }

  /**
   * Determines if the name and keys resolve to a document metadata.
   * @param tName The table name
   * @param entityBag A bag of name/value pairs that can resolve to primary keys
   * @return A flag indicating the value properties are exactly the keys of the entity
   */
  protected boolean matchesKeys(String tName,PropertyBag entityBag) throws AuthException {
    boolean matched = true;

    TableInfo tInfo = resolveTable(conn, context, requestData, "", "", tName, true);

    Column[] tColumns = SettingsCopier.loadColumns((ConnectionProps) this.conn, tInfo.getSchema(),tInfo.getCatalog(),tName);

    for(Column tColumn: tColumns) {
      // Every key column must appear exactly once and no other column may appear. An entity with
      // no columns counts as matched.
      if(tColumn.isKey() && entityBag.getCount(tColumn.getName())!=1) {
        matched = false;
        break;
      }
      if(!tColumn.isKey() && entityBag.getCount(tColumn.getName())>=1) {
        matched = false;
        break;
      }
    }

    return matched;
  }

  /**
   * format an entity with navigation properties.
   * 
   * @param countedRow the incoming request
   * @param accept the accepted text format
   * @param odataTypeVer the odata version
   * @param entityInfo the entity meta data
   * @param odProperty the odata properties for the related entity
   * @param aliases the result alias collection
   * @param keys the key matches
   * @param keyCondition the key condition
   * @param tabPrefix the indentation
   */
  protected String formatEntity(PropertyBag countedRow,String accept,double odataTypeVer,EntityInfo entityInfo,
                                Hashtable<String,ODataProperty> odProperty,Hashtable<String,String> aliases,
                                String[] keys,String keyCondition,String tabPrefix) throws AuthException
  {
    return formatEntity(countedRow,accept,odataTypeVer,entityInfo,odProperty,aliases,keys,"",keyCondition,tabPrefix);
  }

  /**
   * format an entity with navigation properties.
   * 
   * @param countedRow the incoming request
   * @param accept the accepted text format
   * @param odataTypeVer the odata version
   * @param entityInfo the entity meta data
   * @param odProperty the odata properties for the related entity
   * @param aliases the result alias collection
   * @param keys the key matches
   * @param nameSpace the namespace
   * @param keyCondition the key condition
   * @param tabPrefix the indentation
   */
  @SuppressWarnings("unchecked")
  protected String formatEntity(PropertyBag countedRow,String accept,double odataTypeVer,EntityInfo entityInfo,
                                Hashtable<String,ODataProperty> odProperty,Hashtable<String,String> aliases,
                                String[] keys,String nameSpace,String keyCondition,String tabPrefix) throws AuthException
  {
    String relatedRow = "";
    Hashtable<String,ODataProperty> structProps = new Hashtable<String,ODataProperty>();

    mapKeyValues(structProps, countedRow, odProperty, keys);

    if(accept.equals("application/atom+xml")) {
      // atom specific tags required for template
      relatedRow = formatAtom(structProps,odataTypeVer,entityInfo.schema,entityInfo.name,
                           nameSpace,keyCondition,tabPrefix);
    }else{
      // default to json format
      relatedRow = formatJson(structProps,odataTypeVer,entityInfo.schema,entityInfo.name,
                           nameSpace,keyCondition,tabPrefix);
    }

    return relatedRow;
  }

  /**
   * format a row of values into a structure of properties.
   * 
   * @param column the row values
   * @param accept the accepted text format
   * @param odataTypeVer the odata version
   * @param entityInfo the entity meta data
   * @param odProperty the odata properties for the related entity
   * @param aliases the result alias collection
   * @param targetMap the column map
   * @param nameSpace the namespace
   * @param keyCondition the key condition
   * @param tabPrefix the indentation
   * @param isBatch a flag describing the request in batch mode
   */
  @SuppressWarnings("unchecked")
  protected String formatRow(RowValues column,String accept,double odataTypeVer,EntityInfo entityInfo,
                                Hashtable<String,ODataProperty> odProperty,Hashtable<String,String> aliases,
                                ColumnMap targetMap,String nameSpace,String keyCondition,String tabPrefix,boolean isBatch) throws AuthException
  {
    String relatedRow = "";
    Hashtable<String,ODataProperty> structProps = new Hashtable<String,ODataProperty>();

    mapRowValues(structProps, column, odProperty, targetMap);

    if(accept.equals("application/atom+xml")) {
      // atom specific tags required for template
      relatedRow = formatAtom(structProps,odataTypeVer,entityInfo.schema,entityInfo.name,
                           nameSpace,keyCondition,tabPrefix,isBatch);
    }else{
      // default to json format
      relatedRow = formatJson(structProps,odataTypeVer,entityInfo.schema,entityInfo.name,
                           nameSpace,keyCondition,tabPrefix,isBatch);
    }

    return relatedRow;
  }

  /**
   * Gets the odata version numeric value.
   * 
   * @return The odata version as a number (3.0 by default).
   */
  protected double getDoubleVersion()  throws AuthException
  {
    String val = getODataVersion();
  
    // A non-numeric version falls back to 3.0; "4.01" gives 4.01.
    return StringUtils.parseDouble(val, 3.0);
  }

  /**
   * selects a formatting payload content-type based on content type.
   * 
   * @param column The table relation metadata
   * @return The request content type
   */
  protected String selectContentType(TableInfo column) throws AuthException {
    String requestContentType = "application/atom+xml";

    // picks json/atom content type using the format setting, content type or connection data format.
    if(!StringUtils.isEmpty(format)) {
      // Any format containing "xml" in any case selects Atom; every other forced format selects
      // JSON.
      if(format.toLowerCase().indexOf("xml")>-1) {
        requestContentType = "application/atom+xml";
      }else {
        requestContentType = "application/json";
      }
    }else {
      String contTyp = column.getProperty("other:ContentType");
      String df = conn.getProperty("DataFormat");
        
      // Without a forced format, JSON is used only when the content type or DataFormat equals JSON
      // ignoring case; Atom is the default.
      if((!StringUtils.isEmpty(contTyp) && contTyp.equalsIgnoreCase("JSON")) ||
            (!StringUtils.isEmpty(df) && df.equalsIgnoreCase("JSON")))
        requestContentType = "application/json";
    }
    
    return requestContentType;
  }

  /**
   * apply the values for a single properties collection.
   * 
   * @param context the incoming request
   * @param results the aliases collection
   * @param operationConfig the request handler
   * @param entitySet the entity set used when none is resolved from the table reference
   * @param path the optional url
   * @param id the optional entity id
   * @param action the operation type
   * @param where the key condition
   */
  protected void applyUpdateRequest(Request context, Hashtable<String, Column> results, Authenticator operationConfig, String entitySet, String path, String id, String action, SimpleExpression where) throws AuthException {
    NodeWrapper command = (NodeWrapper) context.getAttribute("query");
    TableInfo column = resolveTable(conn, context, requestData, command.getCommand().getTableRef().getCatalog(), command.getCommand().getTableRef().getSchema(), command.getCommand().getEntityName(), true);
    ColumnCollection keys = SettingsCopier.buildColumns((ConnectionProps) this.conn, column.getSchema(), column.getCatalog(), command.getCommand().getEntityName());
    
    if(isBatchMode()) {
      // The key filter flag is recomputed only in batch mode; otherwise the previous value stays
      // in effect.
      entityKeyFilter = ValueFormatter.hasKeyFilter(conn, column, command.getCommand().getTableRef(), keys);
    }

    requestData.setValue("entityname", StringUtils.valueOrDefault(column.getProperty("other:entityname"), keys.getMetadataAt(0, "other:entityname")));
    requestData.setValue("schemanamespace", StringUtils.valueOrDefault(column.getProperty("other:schemanamespace"), keys.getMetadataAt(0, "other:schemanamespace")));
    requestData.setValue("parentType", "Singleton");
    
    this.appendColumns(command, keys, column, action, results);

    String baseHref = column.getProperty("other:TableHref");
    String uEntity = "";
    
    // An explicit path wins. An absolute href is split into base url and entity set: "svc/People/"
    // gives url "svc" and entity set "People".
    if(!StringUtils.isEmpty(path))
      requestData.setValue("url", path);
    else if(!StringUtils.isEmpty(baseHref) && baseHref.startsWith("http")) {
      // ignore any trailing /
      if(baseHref.endsWith("/")) baseHref = baseHref.substring(0,baseHref.length()-1);
      
      requestData.setValue("url", baseHref.substring(0,baseHref.lastIndexOf("/")));
      
      uEntity = baseHref.substring(baseHref.lastIndexOf("/")+1);
    }
    
    if(StringUtils.isEmpty(uEntity))
      uEntity = !StringUtils.isEmpty(entitySet)?entitySet:column.getName();
      
    requestData.setValue("entityset",uEntity);
    // id must not be null; an empty id is rebuilt from the where clause.
    requestData.setValue("id",!id.equals("")?id:buildWhereKey(where,column,getDoubleVersion()));

    if(useETags) {
      // The etag is read from an "etag" column in the where clause.
      String etag = SettingsCopier.getFilterValue((Condition) where,"etag");
      
      if(!StringUtils.isEmpty(etag))
        requestData.setValue("etag", formatEtag(etag));
    }
    
    setVersionHeader(requestData);
    setFormat(requestData,column);

    requestData.setValue("excludetype",""+this.excludeControlInfo);
    // This overwrites the value written by setVersionHeader with the numeric form, e.g. "4"
    // becomes "4.0".
    requestData.setValue("odataversion",getDoubleVersion()+"");
    
    // submit the request
    PropertyBag[] response = fetchWithRetry(operationConfig);
    
    if(response.length>0) {
      // Only the first response row is applied.
      setAffectedRows(this.context,response);

      if(!StringUtils.isEmpty(response[0].getString("id")))
        applyUrlKeys(response[0],context,response[0].getString("id"),keys);

      applyResponse(response[0],true,new Hashtable<String,String>(),"",1,false, new Hashtable<String,String>(), new ArrayList<String>());
    }
  }

  /**
   * provides row count to properties.
   * 
   * @param context the request
   * @param response the response rows
   */
  protected void setAffectedRows(Request context,PropertyBag[] response) throws AuthException {
    // One affected row is reported regardless of the response contents.
    context.addValue("@affectedrows","1");
    context.flush();
  }

  /** 
   * append columns to param collection for rewrite messages.
   * 
   * @param command the update command or query
   * @param cols the column collection
   * @param column the table reference
   * @param keyCondition the operation name
   * @param aliases the aliases to flow to the response context
   */
  public void appendColumns(NodeWrapper command,ColumnCollection cols,TableInfo column,String keyCondition, Hashtable<String,Column> aliases) throws AuthException {
    for(SelectItem targetColumn:command.getCommand().getColumns()) {
      if(cols.containsColumn(targetColumn.getName())) {
        Column tColumn = cols.getColumnByName(targetColumn.getName());
        
        String val = readValue(targetColumn,targetColumn.getSource());
        
        // An empty value is refused only when other:truenullable is explicitly false.
        if(StringUtils.isEmpty(val) && !StringUtils.toBoolean(tColumn.getString("other:truenullable"), true)) {
          final String message = "The column '{0}' can not be null or empty for the '{1}' operation!";
          
          throw ErrorBuilder.raise(ErrorBuilder.formatMessage(message, tColumn.getName(), keyCondition.toUpperCase())
            .withParameter("exception.required_columns", tColumn.getName()).build());
        }

        appendProperty(tColumn,val,column,keyCondition,aliases);
        continue;
      }
      // Columns unknown to the entity are written only when the key filter flag is set.
      if(entityKeyFilter) {
        String val = readValue(targetColumn,targetColumn.getSource());

        appendProperty(new Column(targetColumn.getName(),targetColumn.getType()),val,column,keyCondition,aliases);
      }
    }
    
    // Navigation columns are rendered separately as the link body.
    String existing = buildRelations(collectProperties(cols,command),selectContentType(column),"  ",keyCondition);
    
    requestData.setValue("link",existing);
  }

  protected String readValue(SelectItem column,ValueSource valuesrc) throws AuthException {
    String val = null;

    // Byte array streams are fully drained into text, which consumes the stream. The shared buffer
    // and builder make this method unsuitable for concurrent calls.
    if(valuesrc.getStream() instanceof ByteArrayInputStream) {
      Object strm = valuesrc.getStream();
      ByteArrayInputStream bais = (ByteArrayInputStream)strm;
      int offset = 0;
      
      while((offset=bais.read(readBuffer,0,readBuffer.length))!=-1) {
        streamBuilder.append(StringUtils.bytesToString(readBuffer,0,offset));
      }
    
      val = streamBuilder.toString();
      streamBuilder.setLength(0);
    }else {
      val = column.isNull()?null:valuesrc.getValue("", this.conn.getNameResolver().getDefaultName());
    }

    return val;
  }

  /**
   * append a column to a params collection.
   * 
   * @param column The column
   * @param val the incoming value to assign to a column
   * @param table the table reference
   * @param keyCondition the operation name
   * @param aliases the aliases to flow to the response context
   */
  protected void appendProperty(Column column,String val,TableInfo table,String keyCondition,Hashtable<String,Column> aliases)  throws AuthException {
    String dataType = column.getString("other:internaldatatype");

    // The data type is set be the property
    if(StringUtils.isEmpty(dataType)) dataType = dataTypeName(column.getDataType());
    
    String propertyName = column.getString("other:internalcolumnname");
    
    // Collections are wrapped, e.g. "#Collection(Edm.String)".
    if(StringUtils.toBoolean(column.getString("other:iscollection"),false))
      dataType = "#Collection("+dataType+")";

    String columnName = column.getName();
    
    // skip cdata types
    if(!StringUtils.isEmpty(propertyName) && propertyName.startsWith("CData.")) return;

    if(StringUtils.isEmpty(propertyName)) {
      propertyName = columnName;
    
      // When ETags are on, a bare etag column is not sent as a property.
      if(propertyName.toLowerCase().equals("etag") && useETags) return;
    }

    // navigation columns are written as relations
    if(!StringUtils.toBoolean(column.getString("other:isnavigation"),false) &&
        (!this.onlyBindOnNavigations || StringUtils.isEmpty(column.getString("other:navigationentityset")))) {
      requestData.setValue("propertyname#", propertyName);
      requestData.setValue("propertyvalue#", (val==null?"null":val));
      requestData.setValue("propertyisnull#", (val==null)+"");
      requestData.setValue("propertytype#", dataType);
    }
  }

  /**
   * create a property map based on whether keys are included.
   * 
   * @param columns the source columns
   * @param includeKeys set this to filter out non-key values
   * @param keysOnly
   */
  public Hashtable<String,String> buildPropertyMap(Column[] columns, boolean includeKeys, boolean keysOnly) throws AuthException {
    ColumnCollection cols = new ColumnCollection(columns);
    Hashtable<String,String> targetMap = new Hashtable<String,String>();

    // All three etag response names map to the single "etag" column.
    if(useETags) {
      targetMap.put("_@etag", "etag");
      targetMap.put("entry:entry_etag", "etag");
      targetMap.put("odata.etag", "etag");
    }

    for(Column column:columns) {
      String nestedFieldName = column.getString("other:internalcolumnname");

      if(StringUtils.isEqual(StringUtils.valueOrDefault(column.getString("other:internaldatatype"), ""), "Edm.Stream")) {
        if(StringUtils.isEqual(column.getName(), "mediareadlink")) {
          targetMap.put(nestedFieldName.toLowerCase(), column.getName().toLowerCase());
        }else {
          targetMap.put(nestedFieldName.toLowerCase() + "@odata.mediareadlink", column.getName().toLowerCase());
        }
      }else {
        if(!StringUtils.isEmpty(nestedFieldName) && nestedFieldName.indexOf("CData.")!=0 && !StringUtils.toBoolean(column.getString("other:isnavigation"), false)) {
          // Dots and slashes become underscores, e.g. "Address.City" gives "Address_City". Names
          // that are unchanged after this are not mapped.
          nestedFieldName = nestedFieldName.replace(".", "_").replace("/", "_");
  
          if(!StringUtils.isEqual(nestedFieldName, column.getName())) {
            String nestedFieldNameLower = nestedFieldName.toLowerCase();
            // skip etag fields unless keys are included
            if(!includeKeys && useETags && nestedFieldNameLower.indexOf("etag")==0) {
              // Unless keys are included, "etag" and "etag" followed by digits, such as "etag2",
              // are skipped.
              if(nestedFieldNameLower.length()==4 || StringUtils.isNumber(nestedFieldNameLower.substring(4))) continue;
            }
            // When keys are included without keysOnly, names that are already columns are not
            // remapped.
            if(!includeKeys || keysOnly || !cols.containsColumn(nestedFieldNameLower)) {
              targetMap.put(nestedFieldNameLower.toLowerCase(), column.getName().toLowerCase());
            }
          }
        }
      }
    }
    
    return targetMap;
  }
  
  /**
   * Tests the column to see if it is marked with "other:parententityset".
   * @param column The column to test
   * @return A flag indicating that the column has a parent entity set.
   */
  public static boolean hasParentEntitySet(Column column) throws AuthException {
    return (!StringUtils.isEmpty(column.getString("other:parententityset")));
  }
  
  /**
   * Returns the nested name of a column.
   * @param column The column to read 
   * @return The nested property, internal column name or column name
   */
  public static String getNestedName(Column column) throws AuthException {
    // A null column gives an empty name. Otherwise the nested property, internal column name and
    // column name are tried in that order.
    String nestedField = "";
    
    if(column!=null) {
      nestedField = column.getString("other:nestedproperty");
      
      if(StringUtils.isEmpty(nestedField)) 
        nestedField = column.getString("other:internalcolumnname");
      
      if(StringUtils.isEmpty(nestedField)) 
        nestedField = column.getName();
    }
    
    return nestedField;
  }
  
  protected String truncateKey(String key) {
    keyBuffer.setLength(0);
    keyBuffer.append(key);

    // keep at most 128 characters
    if(keyBuffer.length()>127) 
      keyBuffer.delete(128, keyBuffer.length());

    return escaper.escape(keyBuffer);
  }
  
  /**
   * determines if parental related queries should attempt an expansion on key attribution.
   * @param relations the columns which flag parent keys
   * @param conn the connection string for inspecting behavior
   * @param select the select query
   * @param forbidExpand an explicit flag indicating expansion should be avoided
   * @return A flag indicating whether an expansion should be performed
   */
  public static boolean expansionNeeded(Column[] relations,ConnectionProps conn,Query select, boolean forbidExpand) throws AuthException {
    if(forbidExpand) return false;

    boolean expanded = false;
    boolean supportsExpand = StringUtils.toBoolean(conn.getProperty("SupportsExpand"),true);
    StringBuilder compiledReference = new StringBuilder();
    
    for(Column column:relations) {
      if(!StringUtils.isEmpty(column.getString("other:parententityset")) && column.isKey()) {
        // verify parent key
        ODataProperty property = new ODataProperty(column);
        
        property.selected = true;
        
        // A parent key missing from the where clause forces expansion when supported. Otherwise
        // every missing name is collected and reported in one error.
        if(StringUtils.isEmpty(SettingsCopier.getFilterValue((Condition)select.getWhere(), property.propertyName))) {
          // key not found in where clause
          if(supportsExpand || forbidExpand) {
            expanded = true; break;
          }else {
            if(compiledReference.length()>0) compiledReference.append(",");
            compiledReference.append(property.propertyName);
          }
        }
      }
    }
    
    if(compiledReference.length()>0) {
      String message = "The query requires {0} in the where clause.";
      
      throw ErrorFactory.wrap(QueryErrorBuilder.format(message, compiledReference.toString())
        .withParameter("exception.required_columns", compiledReference.toString())
        .withProtocol(ErrorCategory.SQL)
        .withCode(393218) // 0x60002
        .build());
    }
    
    // IncludeNavigationparentColumns defaults to true.
    final boolean includeParents = StringUtils.toBoolean(conn.getProperty("IncludeNavigationparentColumns"), true);
    
    if(!expanded && supportsExpand && includeParents) {
      // check for nav relations and deep expand
      ColumnCollection cols = new ColumnCollection(relations);
      
      // Any subquery column, or a filter on a non-key parent column, needs expansion.
      for(SelectItem column2:select.getColumns()) {
        if(column2 instanceof SubQuery) {
          return true;
        }else if(column2 instanceof FilterTerm) {
          if(!cols.containsColumn(column2.getName())) continue;

          Column filter = cols.getColumnByName(column2.getName());

          if(!StringUtils.isEmpty(filter.getString("other:parententityset")) && !filter.isKey()) {
            return true;
          }
        }
      }
      return expanded;
    }
    
    return expanded;
  }

  protected static LookupEntry findFieldLookup(Vector<LookupSource> fLookups,String columnName) {
    LookupEntry fLookup = null;
    
    // The first lookup source with a match wins. The direct name is tried first, then prefix to
    // alias, e.g. prefix "P" and alias "a" map "P.Name" to "a.Name", then the reverse.
    for(LookupSource fl:fLookups) {
      if(fl.map.containsKey(columnName)) {
        fLookup = fl.map.get(columnName);
      }else if(columnName.startsWith(fl.prefix + ".")) {
        String cName = columnName.substring(fl.prefix.length() + 1);
        
        if(fl.map.containsKey(fl.alias+"."+cName)) {
          fLookup = fl.map.get(fl.alias+"."+cName);
        }
      }else if(columnName.startsWith(fl.alias + ".")) {
        String cName = columnName.substring(fl.alias.length() + 1);
        
        if(fl.map.containsKey(fl.prefix+"."+cName)) {
          fLookup = fl.map.get(fl.prefix+"."+cName);
        }
      }

      if(fLookup!=null) break;
    }

    return fLookup;
  }

  /**
   * empty prefix marker for composition.
   * 
   * @return empty string target reference
   */
  protected String getEmptyPrefix() throws AuthException {
    return "";
  }

  /**
   * returns a selection prefix for object browsing.
   * 
   * @param row the row values
   * @return a table prefix to nest into or empty
   */
  protected String getRowPrefix(RowValues row) throws AuthException {
    return getEmptyPrefix();
  }

  /**
   * extracts optional supplemental information from headers.
   * 
   * @param include whether to include flag
   * @param conn the connection data
   * @param params the response data
   */
  protected static void captureHeaders(boolean include,RequestContext conn,PropertyBag params) throws AuthException {
    // Headers are scanned only while the token or version is still unknown. Each of token, cookie
    // and version is captured once, and the first match wins. Header names match ignoring case.
    if(((include && StringUtils.isEmpty(conn.getProperty("_sapcsrftoken"))) || StringUtils.isEmpty(conn.getProperty("_DetectedODataVersion"))) && params.getCount("odata:header_name")>0) {
      final String hk1 = "odata:header_name",hv1="odata:header_value";

      int targetCnt = params.getCount(hk1);
      
      for(int i=0;i<targetCnt;i++) {
        String name = params.getStringAt(hk1, i);

        if(StringUtils.isEmpty(conn.getProperty("_sapcsrftoken")) && !StringUtils.isEmpty(name) && StringUtils.equalsIgnoreCase(name,"X-CSRF-Token")) {
          conn.setProperty("_sapcsrftoken", params.getStringAt(hv1, i));
        }else if(StringUtils.isEmpty(conn.getProperty("_sapcookie")) && !StringUtils.isEmpty(name) && StringUtils.equalsIgnoreCase(name,"cookies")) {
          conn.setProperty("_sapcookie", params.getStringAt(hv1, i));
        }else if(StringUtils.isEmpty(conn.getProperty("_DetectedODataVersion")) && !StringUtils.isEmpty(name) && StringUtils.equalsIgnoreCase(name,"OData-Version")) {
          String val = params.getStringAt(hv1, i);
          
          // Header parameters are dropped, so "3.0;NetFx" becomes "3.0".
          if(val.indexOf(';')>-1)
            val = val.substring(0, val.indexOf(';'));
          
          conn.setProperty("_DetectedODataVersion", val);
        }else if(StringUtils.isEmpty(conn.getProperty("_DetectedODataVersion")) && !StringUtils.isEmpty(name) && StringUtils.equalsIgnoreCase(name,"DataServiceVersion")) {
          String val = params.getStringAt(hv1, i);
          
          if(val.indexOf(';')>-1)
            val = val.substring(0, val.indexOf(';'));
          
          conn.setProperty("_DetectedODataVersion", val);
        }
      }
    }
  }

  /**
   * resolve a table based on catalog and schema and name value.
   * 
   * @param conn the connection object
   * @param context the incoming request, used when no connection is given
   * @param params the property collection with potential schema and catalog values
   * @param catalog the catalog to use, or empty to use the resolved catalog
   * @param schema the schema to use, or empty to use the resolved schema
   * @param cName the table name
   * @param caseSensitive the flag indicating the case sensitivity of the table name
   */
  protected static TableInfo resolveTable(RequestContext conn,Request context,final PropertyBag params,String catalog,String schema,String cName,boolean caseSensitive) throws AuthException {
    // Without a connection, the request's connection attribute is used.
    if(conn==null) conn = (RequestContext)context.getAttribute("connection");

    String resolvedSchema = resolveSchema(conn,params);
    String resolvedCatalog = resolveCatalog(conn,params);

    // With no schema from any source, the table is looked up by name only.
    if(StringUtils.isEmpty(schema) && StringUtils.isEmpty(resolvedSchema)) {
      return SettingsCopier.resolveTable(conn, cName, caseSensitive);
    }

    return SettingsCopier.resolveTableRef(conn,
      StringUtils.valueOrDefault(catalog, resolvedCatalog),
      StringUtils.valueOrDefault(schema, resolvedSchema),cName,caseSensitive,false);
  }

  /**
   * resolve the schema based on configuration and incoming value collection.
   * 
   * @return The resolved schema
   */
  protected static String resolveSchema(RequestContext conn, PropertyBag params) throws AuthException {
    String schema = null;

    if(conn==null) return "";

    // allow override to source from different property
    String schemaProp = conn.getProperty(ConnectionKey.SchemaProperty,(String)null);
    
    if(!StringUtils.isEmpty(schemaProp)) 
      schema = conn.getProperty(schemaProp);
    
    schemaProp = "SchemaName";

    if(conn.getFlag(ConnectionKey.SupportsMultipleSchemas, false) && StringUtils.isEmpty(schema) && params !=null)
      schema = params.getString(schemaProp);
    else if(StringUtils.isEmpty(schema))
      schema = conn.getDefaultSchema();

    return schema;
  }

  /**
   * resolves the schema from configuration, incoming value collection or data source.
   * 
   * @return The resolved schema
   */
  protected static String resolveSchemaOr(RequestContext conn, PropertyBag params,DataSource source) throws AuthException {
    String schema = resolveSchema(conn,params);
    
    if(StringUtils.isEmpty(schema) && source!=null) {
      return source.getSchema();
    }
    
    return schema;
  }

  /**
   * resolves the catalog from configuration or incoming value collection.
   * 
   * @return The resolved catalog
   */
  protected static String resolveCatalog(RequestContext conn, PropertyBag params) throws AuthException {
    String catalog = null;

    if(conn==null) return "";

    // allow override to source from different property
    String schemaProp = conn.getProperty(ConnectionKey.CatalogProperty,(String)null);
    
    if(!StringUtils.isEmpty(schemaProp)) 
      catalog = conn.getProperty(schemaProp);
    
    schemaProp = "CatalogName";

    if(conn.getFlag(ConnectionKey.SupportsMultipleCatalogs, false) && StringUtils.isEmpty(catalog) && params !=null)
      catalog = params.getString(schemaProp);
    else if(StringUtils.isEmpty(catalog))
      catalog = conn.getDefaultCatalog();

    return catalog;
  }

  /**
   * resolves the catalog from configuration, incoming value collection or data source.
   * 
   * @return The resolved catalog
   */
  protected static String resolveCatalogOr(RequestContext conn, PropertyBag params,DataSource source) throws AuthException {
    String schema = resolveCatalog(conn,params);
    
    if(StringUtils.isEmpty(schema) && source!=null) {
      return source.getCatalog();
    }
    
    return schema;
  }
  
  /**
   * ensure csrf token.
   */
  protected void ensureCsrfToken() throws AuthException {
    // The request attribute prevents re-entry while the token request is in flight.
    if(context.getAttribute("EnsuringCSRF")!=null) return;

    context.setAttribute("EnsuringCSRF",(Object) "true");

    // request a CSRF token and cookie when missing
    if(StringUtils.isEmpty(this.conn.getProperty("_sapcsrftoken")) || StringUtils.isEmpty(this.conn.getProperty("_sapcookie"))) {
      // remove previous CSRF header
      for(int i=0;i<requestData.getCount("header:name");i++) {
        // Only the first X-CSRF-Token entry is cleared, by nulling its name and value in place.
        if(requestData.getStringAt("header:name", i).equals("X-CSRF-Token")) {
          requestData.setValueAt("header:name", null, i);
          requestData.setValueAt("header:value", null, i);
          break;
        }
      }
      
      context.send(new CsrfRequest(),requestData);
    }

    // Token and cookie are reread from the connection after the token request.
    if(!StringUtils.isEmpty(this.conn.getProperty("_sapcsrftoken")))
    {
      requestData.setNamed("header:name","X-CSRF-Token");
      requestData.setNamed("header:value",this.conn.getProperty("_sapcsrftoken"));
    }

    if(!StringUtils.isEmpty(this.conn.getProperty("_sapcookie")))
    {
      SettingsCopier.copyCookies(this.conn.getProperty("_sapcookie"), requestData);
    }
    
    context.setAttribute("EnsuringCSRF",(Object) null);
  }

  /**
   * executes a request with a repeatable pattern for CSRF tokens.
   * 
   * @param handler the request handler
   * @param receiver the optional result collector
   */
  protected void executeWithRetry(Authenticator handler,ResultCollector receiver) throws AuthException {
    try {
      context.sendRequest(handler,requestData,receiver);
    } catch(AuthException error) {
      // A 403 while tokens are on clears the cached token and retries once; a second failure
      // propagates. Detection relies on the error message text.
      if(useCsrfToken && StringUtils.messageOf(error).contains("403 Forbidden")) {
        // retry with a new token
        this.conn.setProperty("_sapcsrftoken","");
        ensureCsrfToken();
        context.sendRequest(handler,requestData,receiver);
      }else {
        throw error;
      }
    }
  }

  /**
   * executes a request with a repeatable pattern for CSRF tokens.
   * 
   * @param handler the request handler
   */
  protected PropertyBag[] fetchWithRetry(Authenticator handler) throws AuthException {
    try {
      return context.fetch(handler,requestData);
    } catch(AuthException error) {
      // A 403 while tokens are on clears the cached token and fetches once more; a second failure
      // propagates.
      if(useCsrfToken && StringUtils.messageOf(error).contains("403 Forbidden")) {
        // retry with a new token
        this.conn.setProperty("_sapcsrftoken","");
        ensureCsrfToken();
        return context.fetch(handler,requestData);
      }else {
        throw error;
      }
    }
  }

  /**
   * helper method to configure etag format.
   * 
   * @param etag the etag value
   * @return the formatted etag value
   */
  protected String formatEtag(String etag) throws AuthException {
    return etag;
  }

  /**
   * aggregation method for collecting a results set.
   * 
   * @param context the request
   * @param values the values to read
   * @return the collected result
   */
  public static RowResult collectRowResult(Request context,PropertyBag values) throws AuthException {
    ResultCollector collector = new ResultCollector();

    context.readInto(collector,values);

    return collector.getResult();
  }

  /**
   * build key params from a values collection based on mapped columns.
   * 
   * @param context the request
   * @param row the source records
   * @param targetMap the target values
   * @return a primary key match
   */
  protected static PropertyBag buildKeyParams(Request context, RowValues row, ColumnMap targetMap) throws AuthException {
    PropertyBag keyParams = context.createBag();

    keyParams.setEnabled(true);

    for(int j=0;j<targetMap.fields.length;j++) {
      if(targetMap.fields[j]==null || !targetMap.fields[j].isKey()) continue;

      keyParams.setValue(targetMap.names[j], row.getValue(targetMap.positions[j]));
    }

    return keyParams;
  }

  /**
   * Builds lookup params from primary keys, or from alternate keys when a primary key value is missing.
   * @param conn The request
   * @param row The current row values
   * @param targetMap The lookup mapping columns
   * @return A lookup table based on primaries and alternates
   */
  protected static PropertyBag buildLookupParams(Request conn, RowValues row, ColumnMap targetMap) throws AuthException {
    PropertyBag keyParams = buildKeyParams(conn,row,targetMap);
    java.util.Vector<String> keySet = keyParams.getVector();

    // Alternate keys are tried when no key was mapped or an entry is empty. The primary key params
    // are kept if no complete alternate group exists.
    boolean isEmpty = keySet.size()==0;

    for(String key:keySet) {
      if(StringUtils.isEmpty(key)) {
        isEmpty = true; break;
      }
    }

    if(isEmpty) {
      // try to match the first complete group of alternate key values
      PropertyBag altKeyParams = buildAlternateKeyParams(conn,row,targetMap);

      if(altKeyParams.getVector().size()>0) {
        return altKeyParams;
      }
    }

    return keyParams;
  }

  /**
   * build alternate key params from a values collection based on mapped columns.
   * 
   * @param request the request
   * @param row the source records
   * @param targetMap the target values
   * @return an alternate key match
   */
  protected static PropertyBag buildAlternateKeyParams(Request request, RowValues row, ColumnMap targetMap) throws AuthException {
    PropertyBag keyParams = request.createBag();

    keyParams.setEnabled(true);
    
    HashSet<String> processed = new HashSet<String>();
    
    for(int j=0;j<targetMap.fields.length;j++) {
      if(targetMap.fields[j]==null) continue;
      
      String cGroups = targetMap.fields[j].getString("AlternateKeyGroups");
      
      if(cGroups==null) continue;
      
      // Groups are separated by ';' and columns by ','. "Code,Region;Email" gives the groups
      // "Code,Region" and "Email"; the first group with all values present is returned.
      for(String group:StringUtils.split(cGroups, ";")) {
        if(processed.contains(group)) continue;

        String[] colNames = StringUtils.split(group, ",");
        int[] matPos = new int[colNames.length];
        boolean isCompleted = true;
        
        for(int i=0;i<colNames.length;i++) {
          int colPos = row.indexOf(colNames[i].toLowerCase());
          String keyVal = row.getValue(colPos);
          
          if(StringUtils.isEmpty(keyVal)) {
            isCompleted = false; break;
          }else
            matPos[i] = colPos;
        }
        
        if(!isCompleted) {
          // A group that fails is never checked again, even when another column lists it.
          processed.add(group);
          continue;
        }
        
        // found complete match for alternate key
        for(int i=0;i<matPos.length;i++) {
          keyParams.setValue(colNames[i], row.getValue(matPos[i]));
        }

        return keyParams;
      }
    }
    
    return keyParams;
  }

  /**
   * find the first matching set of alternate key column matches.
   * 
   * @param keyParams the key values
   * @param odColumns the target values
   * @return the properties of the first complete alternate key group, or an empty list
   */
  protected static ArrayList<ODataProperty> findAlternateKeys(PropertyBag keyParams, Hashtable<String,ODataProperty> odColumns) {
    ArrayList<ODataProperty> odCols = new ArrayList<ODataProperty>();

    HashSet<String> processed = new HashSet<String>();

    String[] keys = keyParams.getKeys();

    for(String col:keys) {
      ODataProperty oprop = odColumns.get(col);

      if(oprop==null) continue;
      
      String cGroups = oprop.attributes.get("alternatekeygroups");
      
      if(cGroups==null) continue;
      
      for(String group:StringUtils.split(cGroups, ";")) {
        if(processed.contains(group)) continue;

        String[] colNames = StringUtils.split(group, ",");
        int i = 0;

        while(i<colNames.length) {
          ODataProperty col2 = odColumns.get(colNames[i].toLowerCase());

          if(col2==null) break;

          try {
            String keyVal = StringUtils.valueOrDefault(keyParams.getString(col2.columnName),keyParams.getString(col2.propertyName));
            
            if(!StringUtils.isEmpty(keyVal)) {
              odCols.add(col2);
              i++;
              continue;
            }
          } catch (AuthException err) {
            // a failed lookup ends the group
          }
          break;
        }
        
        // The first complete group wins; partial matches are discarded before the next group is
        // tried.
        if(i==colNames.length) return odCols;

        odCols = new ArrayList<ODataProperty>();
        processed.add(group);
      }
    }
    
    return odCols;
  }

  /**
   * returns a list of columns matching sets of unique keys.
   */
  protected static ArrayList<ColumnCollection> getAlternateKeySets(ConnectionProps conn, String schema, String catalog, String entity) throws AuthException {
    ArrayList<ColumnCollection> odCols = new ArrayList<ColumnCollection>();

    HashSet<String> processed = new HashSet<String>();
    ColumnCollection odColumns = SettingsCopier.buildColumns(conn, schema, catalog, entity);
    Column[] keys = odColumns.toArray();

    for(Column col:keys) {
      if(col==null) continue;
      
      String cGroups = col.getString("AlternateKeyGroups");
      
      if(cGroups==null) continue;
      
      for(String group:StringUtils.split(cGroups, ";")) {
        // Each distinct group is listed once, even when several columns name it.
        if(processed.contains(group)) continue;

        String[] colNames = StringUtils.split(group, ",");
        Column[] group2 = new Column[colNames.length];

        for(int i=0;i<colNames.length;i++) {
          group2[i] = odColumns.getColumnByName(colNames[i]);
        }
        
        odCols.add(new ColumnCollection(group2));
        processed.add(group);
      }
    }
    
    return odCols;
  }
  
  /**
   * Writes values when required .
   * @param column The odata property to write 
   * @param val The value being written
   * @return A flag indicating whether the value should be written
   */
  private boolean shouldWriteValue(ODataProperty column,String val) {
    // CData columns never appear in a key predicate.
    if(column.columnName.startsWith("CData.")) return false;

    // skip null values of columns that are not required
    if(val==null && !column.required) return false;

    // skip empty values if not configured otherwise
    if("".equals(val) && !allowEmptyKeyUpdate) return false;
    
    return true;
  }
  
  /**
   * Determines whether batch mode is enabled for the connection.
   * @return A flag indicating batch mode
   */
  public boolean isBatchMode() {
    return ValueFormatter.isBatchEnabled(conn);
  }

  /**
   * copy response values to result set reader.
   * 
   * @param context The shared incoming request
   * @param source The source the rows are written to
   * @param columns the standard columns expected on all output records
   * @param result the result rows
   * @param keysets the keysets array collection (matching row order)
   */
  protected void writeResults(Request context,ODataRequestBuilderSource source,
                              Hashtable<String,String> columns,PropertyBag[] result,Vector keysets) throws AuthException 
  {
    Column[] columnList = new Column[columns.size()];
    Enumeration<String> columnKeys = columns.keys();
    
    int i=0;
    
    while(columnKeys.hasMoreElements()) {
      String key = columnKeys.nextElement();
      
      // Every output column is created with a width of 255.
      columnList[i] = new Column(columns.get(key),java.sql.Types.VARCHAR,0xff); // 255 char width
        
      i++;
    }
    
    // first time setup
    if(resultWriter==null) {
      // The writer and its columns are fixed on the first call; later calls reuse them.
      resultWriter = source.createWriter();
      resultWriter.setColumns(columnList);
    }
    
    List table = source.getColumns();
    
    for(Column column:columnList) table.add(column);
    
    int tableWidth = table.size();
    
    for(int j=0;j<result.length;j++) {
      PropertyBag row = result[j];
      
      // write values
      Vector values = new Vector(tableWidth);
      
      // status and error values
      String errorMessage = row.getString("error_message");
      
      boolean succeeded = StringUtils.isEmpty(errorMessage);
      
      // Each row starts with five fixed status cells before the mapped columns.
      values.add(StringUtils.statusFlag(succeeded));
      values.add(null);         
      values.add(errorMessage);
      
      values.add(null);
      values.add(toBit(succeeded));

      for(Column column:columnList) {
        if(keysets!=null) {
          Hashtable<String,String> targetRow = (Hashtable<String, String>) keysets.get(j);

          // With keysets, a name absent from that row's keyset adds no cell, so the row is
          // shorter.
          if(targetRow.containsKey(column.getName())) {
            values.add(targetRow.get(column.getName()));
          }
        }else {
          String value = row.getString(column.getName());
          
          // With a single mapped column, an empty value falls back to "@id_", used by POST
          // responses that carry no key.
          if(StringUtils.isEmpty(value) && columns.size()==1) {
            // use special key identifier for post requests with no key
            value = row.getString("@id_");
          }
          
          values.add(value);
        }
      }
      
      try {
        resultWriter.writeRow(values);
      }catch(Exception err) {
        throw ErrorFactory.wrap(err);
      }
    }
  }

  /**
   * convert a boolean to a bit value.
   * 
   * @param isOn
   */
  protected String toBit(boolean isOn) {
    return isOn? "1": "0";
  }
  
  /**
   * Groups the properties bound to one navigation property.
   */
  class KeyGroup {
    
    /** The column name. */
    public String columnName = "";
    
    /** The property name. */
    public String propertyName = "";
    
    /** Whether the navigation is a collection. */
    public boolean collection = false;
    
    /** The members. */
    public ArrayList<ODataProperty> members = new ArrayList<ODataProperty>();
    
    /**
     * KeyGroup constructor.
     * 
     * @param columnName The column name
     * @param propertyName The property name
     * @param collection whether the navigation is a collection
     */
    public KeyGroup(String columnName,String propertyName,boolean collection) {
      this.columnName = columnName;
      this.propertyName = propertyName;
      this.collection = collection;
    }
  }
}
