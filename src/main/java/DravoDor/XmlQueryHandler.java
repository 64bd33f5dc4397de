/*
 * Turns XML sources into table rows for the xmlQuery operation. execute has initialize gather the
 * request state, then either resumes a stored RowIterator or asks resolveUris whether the source
 * spans several URIs; processRows handles that case and processColumns the other. Both turn each
 * output column into an XPath under the repeat element and write path and name pairs into the
 * settings bag under keys ending in #. They then either hand all rows at once to a RowHandler, or
 * store a paging iterator in the StateStore under the iteratorid and pass it to fetchPages. Fields
 * set by initialize and resolveUris are read by the later steps, so initialize must run first.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class XmlQueryHandler implements Authenticator {
  /**
   * initialize overwrites this with the uriseparator setting, so the comma holds only until then.
   */
  protected String uriSeparator = ",";
  /**
   * Passed with uriSeparator to DataSourcePaths when the URI list is split and checked.
   */
  protected char quoteChar = '*';
  /**
   * Separates several XPaths within one repeatelement value, within the default URI, and within
   * the xpath setting read by setColumnPaths.
   */
  protected static String pathSeparator = ";";
  /**
   * These names are compared with the upper-cased format argument: DOCUMENT turns on the
   * nested-path check in validateXPaths, and RELATIONAL changes which vertical-table paths
   * resolveRepeatElement keeps.
   */
  protected static String documentModel = "DOCUMENT";
  protected static String flattenedDocuments = "FLATTENEDDOCUMENTS";
  protected static String relational = "RELATIONAL";
  /**
   * Table that writeErrorInfo recreates on the connection's session, holding one URI and
   * description row per error.
   */
  protected static final DataSource errorInfo = DataSource.builderFor("ErrorInfo").build();
  protected Vector items = new Vector();
  protected Request context = null;
  protected PropertyBag settings = null;
  protected RequestContext connection = null;
  protected NodeWrapper query;
  protected ColumnList parameters;
  protected RowIterator iterator;
  /**
   * Set by resolveUris; processRows passes it to the filter step and to the result processor.
   */
  protected ArrayList<String> uris;
  /**
   * The filter branches build and apply a MetaHelper only when this is true.
   */
  protected boolean cacheEnabled = false;
  protected MetaHelper metaHelper;

  public XmlQueryHandler() {
  }

  @Override
  public String getName() {
    return "xmlQuery";
  }

  /**
   * Reads the rows of the table script that calls it. The settings are the call's inputs over the
   * script's other:* header values and the connection's properties; the columns are the script's
   * outputs, each read at its other:xPath (relative to the repeat element, "@name" for an
   * attribute of it; the column name when none). One source is read by the XML response
   * operation, several (a list, or a wildcard) by the per-URI read. With an iteratorid, the rows
   * come a page (pagesize) at a time: a later call with the same iteratorid goes on where the last
   * one ended, until the rows run out.
   */
  @Override
  public void execute(Request request) throws AuthException {
    // initialize fills connection and settings, which the next lines read.
    initialize(request);
    // An existing statestore attribute takes precedence over the connection's store.
    if (request.getAttribute("statestore") == null)
      request.setAttribute("statestore", connection.getStateStore());
    StateStore stateStore = (StateStore)request.getAttribute("statestore");
    String iteratorId = settings.getString("iteratorid");
    // fetch is true for any non-empty iteratorid, even on the first call, and that is what makes
    // the process methods store a paging iterator.
    boolean fetch = !StringUtils.isEmpty(iteratorId);
    IteratorState state = fetch ? (IteratorState)stateStore.get(iteratorId) : null;
    // A stored state means a later page: the saved iterator resumes without rebuilding any paths.
    if (state != null)
      fetchPages(request, settings, state.iterator, stateStore);
    else {
      // Used only for a non-paged read: each row's values are copied into the request's input item
      // and pushed as one output row.
      RowHandler out = new RowHandler() {
        @Override
        public void onRows(ArrayList<PropertyBag> rows) throws AuthException {
          for (PropertyBag row : rows) {
            request.getInputItem().copyFrom(row);
            request.push();
          }
        }
      };
      ColumnMapping columns = ColumnMapping.of(request);
      // resolveUris also sets uris and writes the first URI into the settings, so it must run
      // before either process method.
      if (resolveUris(request, settings)) {
        // All column names are passed so processRows can match dotted names such as item.2.price
        // against a base column.
        Vector<String> names = new Vector<String>();
        for (int i = 0; i < columns.size(); i++)
          names.add(columns.getName(i));
        processRows(request, names, columns, settings, out, fetch);
      } else
        processColumns(request, columns, settings, out, fetch);
      // Read again after processing so that a newly stored iterator already drained by its first
      // page is removed below.
      state = fetch ? (IteratorState)stateStore.get(iteratorId) : null;
    }
    // The rows ran out: the next call starts over.
    if (state != null && !state.iterator.hasNext())
      stateStore.remove(iteratorId);
  }

  protected void initialize(Request request) throws AuthException {
    context = request;
    connection = (RequestContext)request.getAttribute("connection");
    query = (NodeWrapper)request.getAttribute("query");
    parameters = (ColumnList)request.getAttribute("parameters");
    settings = request.getProperties();
    StringUtils.mergeProperties(request.getSource(), settings, false);
    ConnectionConfigurer.applyConnectionProperties(request, settings);
    // Read only after the merge, so the value can come from the call, the script header or the
    // connection properties.
    uriSeparator = settings.getString("uriseparator");
  }

 protected static void validateXPaths(ArrayList<String> input, String format) throws AuthException {
    validateXPaths(input.toArray(new String[0]), format);
  }

  protected static void validateXPaths(String[] input, String format) throws AuthException {
    // Only the Document model with two or more paths is checked. The loop keeps the shortest path
    // seen so far and throws when a longer path starts with it or a shorter path is its prefix,
    // e.g. /a/b then /a/b/c throws. A path of the same length as the current shortest is skipped,
    // and a shorter path that is not a prefix becomes the new shortest.
    if(format.toUpperCase().equals(documentModel) && input.length > 1) {
      String shortestNode = "";
      for(int i = 0; i < input.length; i++) {
        if (i == 0)
          shortestNode = input[i];
        else {
          int shortestNodeLength = shortestNode.length();
          int nodeLength = input[i].length();
          if (shortestNodeLength != nodeLength) {
            if (shortestNodeLength < nodeLength) {
              if (input[i].startsWith(shortestNode))
                throw ErrorFactory.wrap(new ErrorBuilder("Nested XPaths cannot be specified when using the Document Data Model."));
            } else {
              if (shortestNode.startsWith(input[i]))
                throw ErrorFactory.wrap(new ErrorBuilder("Nested XPaths cannot be specified when using the Document Data Model."));
              else
                shortestNode = input[i];
            }
          }
        }
      }
    }
  }

  /**
   * Rewrites the repeatelement entries in settings for the table being read and returns the
   * matching parent path. With a vertical table, only paths ending in /tableName are kept, and the
   * vertical table's name, dots turned into slashes, is appended to each.
   */
  protected static String resolveRepeatElement(PropertyBag settings, String defaultUri, String tableName, String verticalTable, String format) throws AuthException {
    String horizontalTable = "";
    boolean relationalCheck = format.toUpperCase().equals(relational);
    boolean isVertical = false;
    if(!StringUtils.isEmpty(verticalTable)) {
      isVertical = true;
      // E.g. a vertical table items.item becomes items/item before it is appended.
      verticalTable = StringUtils.replace(verticalTable, ".", "/");
    }
    // When repeatelement entries exist they are rewritten; otherwise the paths come from
    // defaultUri.
    int count = settings.getInt("repeatelement");
    if(count > 0) {
      ArrayList<String> arr = new ArrayList<String>();
      for(int elCount = 0; elCount < count; elCount++) {
        String element = StringUtils.defaultIfNull(settings.getStringAt("repeatelement", elCount), "");
        // indexOf > 0 means a separator at position 0 causes no split. E.g. "/a/b;/a/c" with
        // tableName b and vertical table x yields /a/b/x, and /a/c is dropped.
        if(element.indexOf(pathSeparator) > 0) {
          String[] elements = StringUtils.split(element, true, pathSeparator);
          for(String y : elements) {
            if(isVertical) {
              if(y.endsWith("/" + tableName)) {
                horizontalTable = y;
                y += ((y.endsWith("/")) ? "" : "/") + verticalTable;
                arr.add(y);
              }
            } else
              arr.add(y);
          }
        } else {
          element = settings.getStringAt("repeatelement", elCount);
          if(isVertical) {
            // Unlike the split branch, an unsplit entry also matches a dotted .tableName suffix.
            if(element.endsWith("." + tableName) || element.endsWith("/" + tableName)) {
              horizontalTable = element;
              element += ((element.endsWith("/")) ? "" : "/") + verticalTable;
              arr.add(element);
            }
          } else
            arr.add(element);
        }
      }
      // Validation runs on the rewritten list; the old entries are then removed and the new ones
      // written from index 0, so dropped paths leave no gaps.
      validateXPaths(arr, format);
      settings.remove("repeatelement");
      for(int i=0; i<arr.size(); i++)
        settings.setValueAt("repeatelement", arr.get(i), i);
      arr.clear();
    } else {
      if(!StringUtils.isEmpty(defaultUri)) {
        String[] list = StringUtils.split(defaultUri, true, pathSeparator);
        int validPaths = 0;
        // Here validation runs on the raw list, before any vertical suffix is added.
        validateXPaths(list, format);
        String validNode = "";
        String missingNode = "";
        // First pass: the first entry that ends in /tableName, or equals "/", decides missingNode,
        // the fully extended path; an ending match also becomes validNode.
        if(isVertical) {
          for(String z : list) {
            if(z.endsWith("/" + tableName)){
              validNode = z;
              missingNode = z + ((z.endsWith("/")) ? "" : "/") + verticalTable;
              break;
            } else if(z.equals("/")) {
              missingNode = "/" + tableName + "/" + verticalTable;
              break;
            }
          }
        }
        // Second pass: validNode gains the vertical suffix, and entries starting with missingNode
        // stay as they are unless the format is relational. A one-character entry becomes
        // /tableName/verticalTable, and the rest are dropped. When no entry matched, missingNode
        // is empty, every entry starts with it, and a non-relational format keeps them all.
        for(String w : list){
          String temp = w;
          if(isVertical) {
            if(w.equals(validNode)) {
              temp += ((w.endsWith("/")) ? "" : "/") + verticalTable;
            } else if(!relationalCheck && temp.startsWith(missingNode))
              ;
            else if(temp.length() == 1)
              temp = "/" + tableName + "/" + verticalTable;
              else
                temp = null;
          }
          // Kept entries are written at consecutive indexes starting at 0.
          if(temp != null) {
            settings.setValueAt("repeatelement", temp, validPaths);
            validPaths++;
          }
        }
        // Throws only when a vertical table was given and every entry was dropped.
        if(validPaths == 0 && !StringUtils.isEmpty(verticalTable))
          throw ErrorFactory.wrap(new ErrorBuilder("Invalid vertical table specified for the provided XPaths.  The vertical table must start with the last element in the XPath."));
      }
    }
    // horizontalTable is set only in the repeatelement branch, so the defaultUri branch always
    // returns an empty string.
    return horizontalTable;
  }

  protected void processColumns(Request request, ColumnMapping columnsObj, PropertyBag settings, RowHandler listener, boolean fetch) throws AuthException {
    // Each non-empty RepeatElement entry is written again under the repeatelement key at the same
    // index.
    for(int i=0; i< settings.getInt("RepeatElement"); i++) {
      String element = StringUtils.defaultIfNull(settings.getStringAt("RepeatElement", i), "");
      if(!StringUtils.isEmpty(element))
        settings.setValueAt("repeatelement", element, i);
    }
    String repeatElement = StringUtils.defaultIfNull(settings.getStringAt("RepeatElement", 0), "");
    // A trailing slash is added so column paths can be appended directly, e.g. /root/item becomes
    // /root/item/.
    if(!repeatElement.endsWith("/"))
        repeatElement += "/";
    // Each SubRepeatElement loses one trailing slash and is stored as subrepeatelement#1, #2 and
    // so on, empty values included.
    for(int i=0; i< settings.getInt("SubRepeatElement"); i++) {
      String element = StringUtils.defaultIfNull(settings.getStringAt("SubRepeatElement", i), "");
      if(!StringUtils.isEmpty(element) && element.lastIndexOf("/") == element.length() - 1 )
        element = element.substring(0, element.length() - 1);
      settings.setValue("subrepeatelement#" + (i + 1), element);
    }
    Hashtable aggregatePaths = new Hashtable();
    int colCount = columnsObj.size();
    for(int j=0; j<colCount; j++) {
      String xpath = StringUtils.defaultIfNull(columnsObj.getAttribute(j, "other:xPath"), "");
      String colName = columnsObj.getName(j);
      if(xpath.length() > 0) {
        int openingPos = xpath.indexOf('{');
        int closingPos = xpath.indexOf('}');
        // A path starting with {name} is resolved from settings. With text after the brace, the
        // value replaces the braces, e.g. {base}/x with base=/r gives /r/x; with nothing after it,
        // the column name is appended under the value. An unset variable leaves the path
        // unchanged.
        if(openingPos == 0 && openingPos < closingPos) {
          String variableValue = settings.getString(xpath.substring(openingPos + 1, closingPos));
          if(!StringUtils.isEmpty(variableValue)) {
            if(closingPos != xpath.length() - 1)
              xpath = variableValue + xpath.substring(closingPos + 1);
            else
              xpath =  (((variableValue.endsWith("/")) ? variableValue : variableValue + "/") + colName);
          }
        } else if(xpath.charAt(0) == '@')
          xpath = repeatElement.substring(0, repeatElement.length() - 1) + xpath;
        else if(xpath.charAt(0) != '/')
          xpath = repeatElement + xpath;
      } else
        xpath = repeatElement + colName;
      String valueformat = StringUtils.defaultIfNull(columnsObj.getAttribute(j, "other:valueformat"), "").toLowerCase();
      // valueformat picks the keys: delimited columns go to delimitedpath#, aggregate ones to
      // aggregatepath#, and all others to elementmappath#, each with a matching name key.
      if(valueformat.equals("delimited")) {
        settings.setValue("delimitedpath#", xpath);
        settings.setValue("delimitedname#", colName);
      } else if(valueformat.equals("aggregate")) {
        String aggPath = xpath;
        // A predicate is cut off before the duplicate check, so /r/a[1] and /r/a[2] register one
        // aggregate path /r/a under the first column's name.
        if(aggPath.indexOf('[') > 0)
          aggPath = aggPath.substring(0, aggPath.indexOf('['));
        if(!aggregatePaths.containsKey(aggPath)) {
          aggregatePaths.put(aggPath, "");
          settings.setValue("aggregatepath#", aggPath);
          settings.setValue("aggregatename#", colName);
        }
      } else {
        settings.setValue("elementmappath#", xpath);
        settings.setValue("elementmapname#", colName);
      }
    }
    // The filter is applied only after all paths are in settings; the MetaHelper is created once
    // per handler and reused on later calls.
    if(columnsObj.getFilter() != null) {
      HttpAdoUtils.applyQueryFilter(request, columnsObj.getFilter(), settings);
      if(cacheEnabled) {
        if(metaHelper == null)
            metaHelper = new MetaHelper(settings, request);
        metaHelper.apply(settings, request);
      }
    }
    // The iterator is stored under iteratorid before the first page, so execute can find it and
    // later calls resume it; its cache holds five pages, e.g. 5000 rows at the default connection
    // pagesize of 1000.
    if(fetch) {
      RequestContext connection = (RequestContext)request.getAttribute("connection");
      RowIterator iterator = new RowIterator(request, new XmlStreamParser(), settings);
      iterator.setPrefetch(1);
      iterator.setTimeout(connection.getInt("timeout", 60));
      iterator.setCacheSize(connection.getInt("pagesize", 1000) * 5);
      StateStore stateStore = (StateStore)request.getAttribute("statestore");
      IteratorState myState = new IteratorState();
      myState.iterator = iterator;
      stateStore.put(settings.getString("iteratorid"), myState);
      fetchPages(request, settings, iterator, stateStore);
    } else
      listener.onRows(new ArrayList<PropertyBag>(Arrays.asList(request.executeOperation(new XmlStreamParser(), settings))));
  }

  public void processRows(Request request,
                          Vector<String> tableColumns, ColumnMapping columnMap, PropertyBag settings, RowHandler listener, boolean fetch) throws AuthException {
    // Holds when xmlformat is XMLTABLE in any case; an unset xmlformat counts as XML.
    boolean isXmlTable = StringUtils.defaultIfNull(settings.getString("xmlformat"), "XML").toUpperCase().equals("XMLTABLE");
    for(int i=0; i< settings.getInt("RepeatElement"); i++) {
      String element = StringUtils.defaultIfNull(settings.getStringAt("RepeatElement", i), "");
      if(!StringUtils.isEmpty(element))
        settings.setValueAt("repeatelement", element, i);
    }
    String repeatElement = StringUtils.defaultIfNull(settings.getStringAt("RepeatElement", 0), "");
    // Unlike processColumns, the repeat element is left unchanged, and endSlash says whether a
    // slash must be inserted before each relative path.
    boolean endSlash = false;
    if(!repeatElement.endsWith("/"))
      endSlash = true;
    int columnsLength = columnMap.size();
    Hashtable paths = new Hashtable();
    Hashtable aggregatePaths = new Hashtable();
    for(int j = 0; j < columnsLength; j++) {
      String xpath = StringUtils.defaultIfNull(columnMap.getAttribute(j, "other:xPath"), "");
      String colName = columnMap.getName(j);
      String valueformat = StringUtils.defaultIfNull(columnMap.getAttribute(j, "other:valueformat"), "").toLowerCase();
      if(columnMap.getType(j) == 3)
        settings.setValue("currencyname#", colName);
      if(isXmlTable && StringUtils.isEmpty (xpath))
        xpath = colName;
      if(xpath.length() > 0){
        int openingPos = xpath.indexOf('{');
        int closingPos = xpath.indexOf('}');
        // Braces are resolved as in processColumns, but @ gets no special case here: @id becomes
        // repeatElement/@id.
        if(openingPos == 0 && openingPos < closingPos) {
          String variableValue = settings.getString(xpath.substring(openingPos + 1, closingPos));
          if(!StringUtils.isEmpty(variableValue)){
            if(closingPos != xpath.length() - 1)
              xpath = variableValue + xpath.substring(closingPos + 1);
            else
              xpath = ((variableValue.endsWith("/")) ? variableValue : variableValue + "/") + colName;
          }
        } else if(!xpath.startsWith("/"))
          xpath = repeatElement + ((endSlash) ? "/" : "") + xpath;
      } else
        xpath = repeatElement + ((endSlash) ? "/" : "") + colName;
      // Aggregate paths are checked for duplicates with their predicates kept. Other columns are
      // keyed by lower-cased name, so a later column with the same name overwrites the earlier
      // one.
      if(valueformat.equals("aggregate")) {
        if(!aggregatePaths.containsKey(xpath)) {
          aggregatePaths.put(xpath, "");
          settings.setValue("aggregatepath#", xpath);
          settings.setValue("aggregatename#", colName);
        }
      } else
        paths.put(colName.toLowerCase(), xpath);
      // Each table column named colName.part… that is not mapped yet gets a derived path: numeric
      // parts become predicates and others become child steps, e.g. item.2.price under /r/item
      // gives /r/item[2]/price.
      for(String vector:tableColumns)
        if(vector.startsWith(colName + ".") && !paths.containsKey(vector.toLowerCase())) {
          String aggXpath = xpath;
          String[] split = StringUtils.split(vector, true, ".");
          for(int k = 1; k < split.length; k++)
            if(StringUtils.isNumeric(split[k]))
              aggXpath += "[" + split[k] + "]";
            else
              aggXpath += "/" + split[k];
          paths.put(vector.toLowerCase(), aggXpath);
        }
    }
    // Hashtable enumeration order is unspecified, so the #-keyed entries are written in no fixed
    // column order. XMLTABLE mappings go to the settings field, which is the same object as the
    // settings argument when called from execute.
    Enumeration e = paths.keys();
    while(e.hasMoreElements()) {
      String colName = (String)e.nextElement();
      if(isXmlTable) {
        this.settings.setValue("rowcolumnmapname#", (String)paths.get(colName));
        this.settings.setValue("rowcolumnmapalias#", colName);
      } else {
        settings.setValue("elementmappath#", (String)paths.get(colName));
        settings.setValue("elementmapname#", colName);
      }
    }
    if(columnMap.getFilter() != null) {
      HttpAdoUtils.applySelectFilterWithPaths(query, columnMap.getFilter(), settings, uris);
      if(cacheEnabled) {
        if(metaHelper == null)
            metaHelper = new MetaHelper(settings, query);
        if(isXmlTable)
          metaHelper.apply(settings, request, isXmlTable, this.settings);
        else
          metaHelper.apply(settings, request, isXmlTable);
      }
    }
    // The processor gets the URI list set by resolveUris; for paged reads it is also kept in the
    // iterator state.
    XmlResultProcessor restProcessor = new XmlResultProcessor();
    restProcessor.setUris(uris);
    if(fetch) {
      RowIterator iterator = new RowIterator(request, restProcessor, settings);
      iterator.setPrefetch(1);
      iterator.setTimeout(connection.getInt("timeout", 60));
      iterator.setCacheSize(connection.getInt("pagesize", 1000) * 5);
      StateStore stateStore = (StateStore)request.getAttribute("statestore");
      IteratorState myState = new IteratorState();
      myState.iterator = iterator;
      myState.processor = restProcessor;
      stateStore.put(settings.getString("iteratorid"), myState);
      fetchPages(request, settings, iterator, stateStore);
    } else {
      listener.onRows(new ArrayList<PropertyBag>(Arrays.asList(request.executeOperation(restProcessor, settings))));
    }
  }

  /**
   * Explicit ColumnPaths are applied first. If no column-name path results, each ;-separated entry
   * of the xpath setting is read by prefix: name:, value:, row:, and an unprefixed entry sets
   * rowspath, with later entries overwriting earlier ones. E.g. name:/r/n;value:/r/v;/r sets all
   * three.
   */
  public static void setColumnPaths(PropertyBag settings, ColumnPaths paths) throws AuthException {
    if(paths != null) {
      settings.setValue("columnnamepath", paths.getPath("columnnamepath"));
      settings.setValue("columnvaluepath", paths.getPath("columnvaluepath"));
      settings.setValue("rowspath", paths.getPath("rowspath"));
    }
    if(StringUtils.isEmpty(settings.getString("columnnamepath"))) {
      for(String path : StringUtils.split(settings.getString("xpath"), false, pathSeparator)) {
        if(path.startsWith("name:"))
          settings.setValue("columnnamepath", path.substring(5));
        else if(path.startsWith("value:"))
          settings.setValue("columnvaluepath", path.substring(6));
        else if(path.startsWith("row:"))
          settings.setValue("rowspath", path.substring(4));
        else
          settings.setValue("rowspath", path);
      }
    }
  }

  public static void fetchPages(Request request, PropertyBag settings, RowIterator iterator) throws AuthException {
    fetchPages(request, settings, iterator, null);
  }

  public static void fetchPages(Request request, PropertyBag settings, RowIterator iterator, StateStore stateStore) throws AuthException {
    int i = 0;
    try {
      // Calls fetch at most pagesize times (default 1000, read from settings on each pass) and
      // stops early when the iterator runs dry.
      while(iterator.hasNext() && i < StringUtils.toInt(settings.getString("pagesize"), 1000)) {
        i++;
        iterator.fetch(request);
      }
    } catch(AuthException error) {
      String iteratorId = settings.getString("iteratorid");
      if(stateStore != null && !StringUtils.isEmpty(iteratorId))
        stateStore.remove(iteratorId);
      throw error;
    }
  }

  public void dropErrorTable() throws AuthException {
    try {
      connection.getSession().drop(errorInfo);
    } catch(Exception ex) {
      throw ErrorFactory.wrap(ex);
    }
  }

  public void writeErrorInfo(XmlResultProcessor data) throws AuthException {
    try {
      // The old error table is dropped on every call, so a result with no errors leaves no table
      // at all.
      dropErrorTable();
      if(data == null || data.getErrorKeys() == null || data.getErrorKeys().size() == 0)
        return;
      TableSession session = connection.getSession();
      session.createTable(errorInfo, new Column[]{
        new Column("URI", 12, 2000),
        new Column("Description", 12, 2000)
      });
      // Error keys and messages are paired by index, so the message list must be at least as long
      // as the key list.
      for(int i=0; i<data.getErrorKeys().size(); i++){
        Vector row = new Vector();
        row.add(data.getErrorKeys().get(i));
        row.add(data.getErrorMessages().get(i));
        session.insert(errorInfo, row);
      }
    } catch(Exception ex) {
      throw ErrorFactory.wrap(ex);
    }
  }

  public boolean resolveUris(Request request, PropertyBag connectionProperties) throws AuthException {
    // The first URI is written as uri entry 0, and an empty list leaves uri unchanged; the return
    // says whether the source counts as several files.
    uris = DataSourcePaths.getDataSourceFiles(request, connectionProperties, uriSeparator, quoteChar);
    boolean isMultipleFileSource = DataSourcePaths.isMultipleFileSource(connectionProperties, uris, uriSeparator, quoteChar);
    if(uris.size() > 0)
      connectionProperties.setValueAt("uri", uris.get(0), 0);
    return isMultipleFileSource;
  }
}
