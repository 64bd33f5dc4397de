/*
 * Reads JSON sources into rows for one request. execute gathers settings from the request, its
 * source and the connection defaults, then calls resolveUris. One source goes to executeQuery and
 * several go to executeWithColumns, and each turns every column's other:xPath into numbered
 * path/name mapping properties before running a JsonUriSet operation. With no iteratorid, all rows
 * are pushed at once; otherwise a RowCursor is kept in a StateStore under the iteratorid and
 * fetchRowsInto hands out one page per call. Shared fields such as connection, query, properties,
 * uris, iterator and streaming are set by initialize, resolveUris and execute, so those must run
 * before the query methods.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class JsonTableBase implements Authenticator {
	/**
	 * Replaced in initialize by the uriseparator property, then handed to DataSourcePaths with
	 * quoteChar to split the source list.
	 */
	protected String separator = ",";
	protected char quoteChar = '*';
	/**
	 * Names the table in the connection's session where writeErrorInfo records failing URIs; one
	 * instance is shared by every object of this class.
	 */
	protected static final DataSource errorInfo = DataSource.builderFor("ErrorInfo").build();
	protected Vector paths = new Vector();
	protected Request session = null;
	protected PropertyBag properties = null;
	/**
	 * Supplies the state store, the cursor timeout (60 when unset) and the session that holds the
	 * ErrorInfo table.
	 */
	protected RequestContext connection = null;
	protected NodeWrapper query;
	protected ColumnList parameters;
	/**
	 * Cursor for paging mode: created by the query methods or restored from an IteratorState, then
	 * drained by fetchRowsInto.
	 */
	protected RowCursor iterator;
	/**
	 * Filled by resolveUris and handed to the row set and select filter in executeWithColumns, so
	 * resolveUris must run first.
	 */
	protected ArrayList<String> uris;
	/**
	 * Set at the start of each execute: true when no iteratorid is given. The query methods read
	 * it to choose between pushing every row at once and storing a paged cursor.
	 */
	protected boolean streaming = false;
	/**
	 * Created on the first streaming call that has a select, then reused by later calls on this
	 * object.
	 */
	protected DocumentHelper documentHelper;

	@Override
	public String getName() {
		return "jsonQuery";
	}

	/**
	 * Reads the rows of the JSON table script that calls it: the call's inputs over the script's
	 * other:* header values and the connection's properties are the settings of jsonRead, the
	 * script's outputs its columns, each at its other:xPath. Several sources (a list, or a
	 * wildcard) are read each in turn. Without an iteratorid all rows are pushed; with one, a page
	 * (pagesize) a call, a later call with the same iteratorid going on where the last one ended.
	 */
	@Override
	public void execute(Request request) throws AuthException {
		initialize(request);
		// An existing state store on the request is reused, so a later call finds the cursor saved
		// under the same iteratorid; otherwise the connection's store is attached.
		if (request.getAttribute("statestore") == null)
			request.setAttribute("statestore", connection.getStateStore());
		StateStore store = (StateStore)request.getAttribute("statestore");
		String iteratorId = properties.getString("iteratorid");
		streaming = StringUtils.isNullOrEmpty(iteratorId);
		// A stored IteratorState means an earlier call started this iterator. Its cursor is
		// resumed, and the next page is fetched with pagesize defaulting to 1000.
		IteratorState state = streaming ? null : (IteratorState)store.get(iteratorId);
		if (state != null) {
			iterator = (RowCursor)state.iterator;
			fetchRowsInto(properties, StringUtils.toInt(properties.getString("pagesize"),1000), store);
		} else {
			// Copies each row into the request's input item and pushes it, so every row is a
			// separate push.
			RowHandler out = new RowHandler() {
				@Override
				public void onRows(ArrayList<PropertyBag> rows) throws AuthException {
					for (PropertyBag row : rows) {
						request.getInputItem().copyFrom(row);
						request.push();
					}
				}
			};
			ColumnSpecs specs = ColumnSpecs.of(request);
			// resolveUris fills uris and sets the first uri property. When it reports several
			// source files, the column names are passed along so dotted names can extend a parent
			// column's path.
			if (resolveUris(request, properties)) {
				Vector<String> names = new Vector<String>();
				for (int i = 0; i < specs.getColumnCount(); i++)
					names.add(specs.getColumnName(i));
				executeWithColumns(request, names, specs, properties, out);
			} else
				executeQuery(request, specs, properties, out);
		}
		// The rows ran out: the next call starts over.
		if (!streaming && iterator.isFinished()) {
			// In paging mode iterator is always set here, either restored above or created by the
			// query method.
			store.remove(iteratorId);
			store.remove("getop");
		}
	}

	/**
	 * Must run first in execute. It fills the shared fields from request attributes, then merges
	 * in the request source's settings and applies connection defaults, in that order, before
	 * uriseparator is read.
	 */
	protected void initialize(Request request) throws AuthException {
		session = request;
		connection = (RequestContext)request.getAttribute("connection");
		query = (NodeWrapper)request.getAttribute("query");
		parameters = (ColumnList)request.getAttribute("parameters");
		properties = request.getProperties();
		StringUtils.mergeProperties(request.getSource(),properties,false);
		ConnectionDefaults.applyDefaults(request,properties);
		separator = properties.getString("uriseparator");
	}
	
	/**
	 * List form of checkNestedPathsArray.
	 */
	protected static void checkNestedPaths(ArrayList<String> paths, String tableType) throws AuthException {
		String[] pathArray = paths.toArray(new String[0]);
		checkNestedPathsArray(pathArray,tableType);
	}

	/**
	 * Rejects a path list in which one JSONPath is a prefix of another, but only for the DOCUMENT
	 * table type; other types, or fewer than two paths, pass. Each path is compared with temp, the
	 * first path or a later shorter one that was not its prefix; paths of equal length to temp are
	 * not compared. Example: ["$.a", "$.a.b"] fails because "$.a.b" starts with "$.a"; ["$.a.b",
	 * "$.c"] passes and temp becomes "$.c".
	 */
	protected static void checkNestedPathsArray(String[] paths, String tableType) throws AuthException {
		boolean error = false;
		String temp = "";
		if (!tableType.toUpperCase().equals("DOCUMENT")
		 || paths.length <= 1)
			return;

		for (int i = 0; i < paths.length; i++) {
			if (i == 0) {
				temp = paths[i];
			} else {
				if (temp.length() != paths[i].length()) {
					if (temp.length() < paths[i].length()) {
						// If the current JSONPath value is longer than the previous JSONPath value,
						// ensure that previous JSONPath is not a prefix of the current JSONPath value
						if (paths[i].startsWith(temp)) {
							error = true;
							break;
						}
					} else {
						// If the current JSONPath value is shorter, ensure that the current JSONPath 
						// value is not a prefix of the longer JSONPath value
						if (temp.startsWith(paths[i])) {
							error = true;
							break;
						} else {
							// Otherwise, set the temp value to the current JSONPath value
							temp = paths[i];
						}
					}
				}
			}
		}

		if (error)
			throw ErrorFactory.wrap(new ErrorBuilder("Nested JSONPaths cannot be specified when using the Document Data Model."));
	}

	/**
	 * Prefers metadatadiscoveryuri and falls back to the first entry of the multi-valued uri
	 * property when that property has any entries.
	 */
	protected static String getDiscoveryUri(PropertyBag properties) throws AuthException {
		String uri = properties.getString("metadatadiscoveryuri");
		if (StringUtils.isNullOrEmpty(uri) && properties.getInt("uri") > 0)
			uri = properties.getStringAt("uri",0);

		return uri;
	}
	
	/**
	 * Uses roottablename if it is set. Otherwise, for a non-http(s) URI (checked
	 * case-insensitively), it takes the last path segment with its last extension cut, and
	 * JSONData is the default. Example: C:\data\orders.v2.json becomes C:/data/orders.v2.json, the
	 * segment orders.v2.json, and the name orders.v2.
	 */
	protected static String deriveRootTableName(PropertyBag properties, String uri) throws AuthException {
		if (StringUtils.isNullOrEmpty(uri))
			uri = getDiscoveryUri(properties);

		String rootName = properties.getString("roottablename");
		if (!StringUtils.isNullOrEmpty(uri)
		 && !uri.toLowerCase().startsWith("http://")
		 && !uri.toLowerCase().startsWith("https://")
		 && StringUtils.isNullOrEmpty(rootName)) {
			// Backslashes become slashes so Windows paths split on "/" like other paths.
			uri = uri.replace("\\","/");
			String[] s = StringUtils.split(uri,"/");
			if (s.length > 0) {
				String file = s[s.length - 1];
				// lastIndexOf keeps inner dots, so only the final extension is removed; a name
				// with no dot is used whole.
				int point = file.lastIndexOf('.');
				if (point >= 0)
					rootName = file.substring(0,point);
				else
					rootName = file;
			}
		}
		
		return StringUtils.defaultIfNull(rootName,"JSONData");
	}

	/**
	 * Rewrites repeatelement for a vertical table and returns the matched parent path, or "" when
	 * none matched. With childName set, a path matches if it ends in .currentName or /currentName,
	 * or is "$." when currentName equals parentName. A matched path is extended by childName,
	 * adding "." unless the path already ends in "." or "/". Example: $.order.items with
	 * currentName items and childName tags becomes $.order.items.tags. Without childName, paths
	 * are kept as they are.
	 */
	protected static String resolveVerticalPath(PropertyBag properties, String element, String parentName, String currentName, String childName, String tableType) throws AuthException {
		String result = "";
		boolean relational = tableType.toUpperCase().equals("RELATIONAL");
		boolean rootNode = !StringUtils.isNullOrEmpty(childName);
		boolean currentRootNode = false;
		if (rootNode)
			currentRootNode = currentName.equalsIgnoreCase(parentName);
		int repeatCount = properties.getInt("repeatelement");
		// In the multi-valued form, an entry may hold several paths joined by ';'. With childName
		// set, only matched paths are kept, each extended; the list is then nesting-checked and
		// written back from index 0.
		if (repeatCount > 0) {
			// If a name was specified for a vertical table, keep only the JSONPaths
			// that end with that name and extend them with the child name
			ArrayList<String> paths = new ArrayList<String>();
			// Check all specified JSONPaths
			for (int i = 0; i < repeatCount; i++) {
				String entry = StringUtils.defaultIfNull(properties.getStringAt("repeatelement",i),"");
				if (entry.indexOf(";") > 0) {
					String sub[] = StringUtils.split(entry,true,";");
					for (String e : sub) {
						if (rootNode) {
							if (e.endsWith("." + currentName) || e.endsWith("/" + currentName)
							 || (currentRootNode && e.equals("$."))) {
								result = e;
								paths.add(e + ("" + (e.endsWith(".") || e.endsWith("/") ? "" : ".")) + childName);
							}
						} else {
							paths.add(e);
						}
					}
				} else {
					String e = properties.getStringAt("repeatelement",i);
					if (rootNode) {
						if (e.endsWith("." + currentName) || e.endsWith("/" + currentName)
						 || (currentRootNode && e.equals("$."))) {
							result = e;
							paths.add(e + ("" + (e.endsWith(".") || e.endsWith("/") ? "" : ".")) + childName);
						}
					} else {
						paths.add(e);
					}
				}
			}
			checkNestedPaths(paths, tableType);
			// The old values are removed before the new list is written from index 0.
			properties.remove("repeatelement");
			for (int i = 0; i < paths.size(); i++) {
				properties.setValueAt("repeatelement", paths.get(i), i);
			}
			paths.clear();
		} else if (!StringUtils.isNullOrEmpty(element)) {
			// Keep only the JSONPaths that apply to the vertical table; if none of them do
			// and a child name was specified, raise an error

			String paths[] = StringUtils.split(element,true,";");
			// Here nesting is checked on the full list before any filtering, whereas the branch
			// above checks only the kept paths.
			checkNestedPathsArray(paths,tableType);
			int j = 0;
			String nextPath = "";
			// Check all specified JSONPaths
			for (String p : paths) {
				// The first pass finds the first matching path, stores it in result, and builds
				// its extended form nextPath.
				if (rootNode) {
					if (p.endsWith("." + currentName) || p.endsWith("/" + currentName)
					 || (currentRootNode && p.equals("$."))) {
						result = p;
						nextPath = p + ("" + (p.endsWith(".") || p.endsWith("/") ? "" : ".")) + childName;
						break;
					}
				}
			}

			// The second pass writes repeatelement from index 0. Without childName every path is
			// kept. The matched path is written extended. Any other path is dropped for RELATIONAL
			// tables, and otherwise kept only if it starts with nextPath.
			for (String p : paths) {
				String next = p;
				if (!rootNode
				 || (rootNode && p.equals(result))) {
					if (rootNode)
						next += ("" + (p.endsWith(".") || p.endsWith("/") ? "" : ".")) + childName;
				} else if (relational || !next.startsWith(nextPath)) {
					next = null;
				}

				if (next != null) {
					properties.setValueAt("repeatelement",next,j);
					j++;
				}
			}
			// j counts the paths written. With childName set and nothing written, the call fails.
			if (j == 0 && !StringUtils.isNullOrEmpty(childName))
				throw ErrorFactory.wrap(new ErrorBuilder("Invalid vertical table specified for the provided JSONPaths.  The vertical table must start with the last element in the JSONPath."));
		}

		return result;
	}

	/**
	 * Handles a single source: it builds the column mapping properties, then either passes every
	 * row to the handler or stores a cursor under iteratorid and fetches the first page.
	 */
	public void executeQuery(Request session, ColumnSpecs specs, PropertyBag properties, RowHandler handler) throws AuthException {
		boolean needDelim = false;
		// Copies each non-empty RepeatElement entry to repeatelement at the same index.
		for (int i = 0; i < properties.getInt("RepeatElement"); i++) {
			String element = StringUtils.defaultIfNull(properties.getStringAt("RepeatElement",i),"");
			if (!StringUtils.isNullOrEmpty(element)) {
				properties.setValueAt("repeatelement",element,i);
			}
		}

		// The first repeat element is the prefix for column paths that are relative or absent.
		String baseElement = StringUtils.defaultIfNull(properties.getStringAt("RepeatElement",0),"");
		// The base element can only end in a delimiter if only the root element name was specified
		if (!baseElement.endsWith("/"))
			needDelim = true;

		// Each SubRepeatElement entry is stored as subrepeatelement#n, counting from 1, with one
		// trailing "/" removed. Example: a/b/ at index 0 becomes subrepeatelement#1 = a/b.
		for (int i = 0; i < properties.getInt("SubRepeatElement"); i++) {
			String element = StringUtils.defaultIfNull(properties.getStringAt("SubRepeatElement",i),"");
			if (!StringUtils.isNullOrEmpty(element) && element.lastIndexOf("/") == element.length() - 1)
				element =  element.substring(0,element.length() - 1);
			properties.setValue("subrepeatelement" + "#" + ((i + 1)),element);
		}

		int numColumns = specs.getColumnCount();
		for (int i = 0; i < numColumns; i++) {
			String xPath = StringUtils.defaultIfNull(specs.getColumnAttribute(i,"other:xPath"),"");
			// Index detection runs unless indexxpathnodes holds a false value.
			if (StringUtils.isNullOrEmpty(properties.getString("indexxpathnodes"))
			 || StringUtils.toBoolean(properties.getString("indexxpathnodes"),true)) {
				int indexStart = xPath.indexOf('[');
				int indexEnd = xPath.indexOf(']');
				// An index after the first character that is numeric or "i", as in items[0]/id or
				// items[i], turns on indexparentnodes. A path that starts with a digit index, such
				// as [0]/id, clears needDelim for this and all later columns, so relative paths
				// join the base with no slash.
				if (indexStart > 0
				 && indexStart < indexEnd) {
					String index = xPath.substring(indexStart + 1,indexEnd);
					if (StringUtils.isNumeric(index)
					 || index.toLowerCase().equals("i"))
						properties.setValue("indexparentnodes","TRUE");
				} else if (indexStart == 0
					&& xPath.length() > 2
					&& StringUtils.isNumeric(xPath.substring(1,2))) {
					needDelim = false;
				}
			}
			
			String columnName = specs.getColumnName(i);
			int variableStart = -1;
			int variableEnd = -1;

			// A path starting with {name} takes its value from the property called name. Text
			// after "}" is appended to that value; when the path is only {name}, the value, a "/"
			// and the column name are used. Example: base=$.store gives $.store/book for
			// {base}/book, and $.store/price for {base} on column price. An empty property leaves
			// the path as written.
			if (xPath.length() > 0) {
				variableStart = xPath.indexOf('{');
				variableEnd = xPath.indexOf('}');
				if (variableStart == 0
				 && variableStart < variableEnd) {
					String variableName = xPath.substring(variableStart + 1,variableEnd);
					String variableValue = properties.getString(variableName);
					String fullPath = "";
					if (!StringUtils.isNullOrEmpty(variableValue)) {
						if (variableEnd != xPath.length() - 1) {
							fullPath = variableValue + xPath.substring(variableEnd + 1);
						} else {
							if (!variableValue.endsWith("/"))
								variableValue = variableValue + "/";
							fullPath = variableValue + columnName;
						}
						xPath = fullPath;
					}
				} else if (!xPath.startsWith("/")) {
					xPath = baseElement
							+ (needDelim ? "/" : "")
							+ xPath;
				}
			} else {
				xPath = baseElement
						+ (needDelim ? "/" : "")
						+ columnName;
			}

			// Each column adds one path/name pair, under delimited, aggregate or, by default,
			// elementmap keys, chosen by valueformat regardless of case.
			String valueFormat = StringUtils.defaultIfNull(specs.getColumnAttribute(i,"other:valueformat"),"").toLowerCase();
			if (valueFormat.equals("delimited")) {
				properties.setValue("delimitedpath" + "#",xPath);
				properties.setValue("delimitedname" + "#",columnName);
			} else if (valueFormat.equals("aggregate")) {
				properties.setValue("aggregatepath" + "#",xPath);
				properties.setValue("aggregatename" + "#",columnName);
			} else {
				properties.setValue("elementmappath" + "#",xPath);
				properties.setValue("elementmapname" + "#",columnName);
			}
		}

		if (specs.getSelect() != null) {
			HttpAdoUtils.applySelectFilter(query,specs.getSelect(),properties);
			if (streaming) {
				if (documentHelper == null)
					documentHelper = new DocumentHelper(properties,query);
				documentHelper.prepare(properties,session);
			}
		}

		if (streaming) {
			// Streaming runs the whole operation and passes every result row to the handler in one
			// call.
			handler.onRows(new ArrayList<PropertyBag>(java.util.Arrays.asList(session.executeOperation(new JsonUriSet(),properties))));
		} else {
			// In paging mode the cursor may buffer up to five pages and is stored under iteratorid
			// so the next execute resumes it; the first page is fetched now. Example: pagesize 200
			// allows 1000 buffered rows.
			int defaultPageSize = StringUtils.toInt(properties.getString("pagesize"),1000);
			iterator = new RowCursor(session,new JsonUriSet(),properties);
			iterator.setMode(1);
			iterator.setTimeout(connection.getInt("timeout",60));
			iterator.setMaxBuffered(defaultPageSize * 5);
			StateStore store = (StateStore)session.getAttribute("statestore");
			store.put(properties.getString("iteratorid"),new CursorWrapper(iterator));
			fetchRowsInto(properties,defaultPageSize,store);
		}
	}

	/**
	 * Same as executeWithColumns with no column-name list, so no dotted sub-column paths are
	 * added.
	 */
	public void executeDefault(Request session, ColumnSpecs specs, PropertyBag properties, RowHandler handler) throws AuthException {
		executeWithColumns(session,null,specs,properties,handler);
	}

	/**
	 * Handles several sources. Like executeQuery, but it keeps one path per lower-cased alias in a
	 * Hashtable, supports the JSONROWS format and hands uris to the row set. In paging mode it
	 * also stores a GetOperation under getop.
	 */
	public void executeWithColumns(Request session, Vector<String> columns, ColumnSpecs specs, PropertyBag properties, RowHandler handler) throws AuthException {
		String jsonFormat = StringUtils.defaultIfNull(properties.getString("jsonformat"),"JSON").toUpperCase();
		// In JSONROWS format the xPath, or the column name, is used as written, with no base
		// element or variable expansion.
		boolean jsonRowsFormat = jsonFormat.equals("JSONROWS");
		boolean needDelim = false;
		for (int i = 0; i < properties.getInt("RepeatElement"); i++) {
			String element = StringUtils.defaultIfNull(properties.getStringAt("RepeatElement",i),"");
			if (!StringUtils.isNullOrEmpty(element)) {
				properties.setValueAt("repeatelement",element,i);
			}
		}

		String baseElement = StringUtils.defaultIfNull(properties.getStringAt("RepeatElement",0),"");
		// The base element can only end in a delimiter if only the root element name was specified
		if (!baseElement.endsWith("/"))
			needDelim = true;

		int numColumns = specs.getColumnCount();
		// artificially setting repeat element based on mapping data, so we know what path to use
		// to bring the different elements into the table; elements that have no path specified will
		// be pulled in based on their column specification name

		// Use a hashtable so we avoid having any duplicate paths
		Hashtable allPaths = new Hashtable();
		for (int i = 0; i < numColumns; i++) {
			String xPath = StringUtils.defaultIfNull(specs.getColumnAttribute(i,"other:xPath"),"");
			boolean pushedElement = StringUtils.toBoolean(specs.getColumnAttribute(i,"other:pushElementName"),false);
			String columnName = specs.getColumnName(i);

			// Columns whose type code is 3 are also listed under currencyname.
			boolean currencyColumn = (specs.getColumnType(i) == 3);
			if (currencyColumn)
				properties.setValue("currencyname" + "#",columnName);
			if (jsonRowsFormat) {
				if (StringUtils.isNullOrEmpty(xPath))
					xPath = columnName;
			} else {
				int variableStart = -1;
				int variableEnd = -1;

				if (xPath.length() > 0) {
					variableStart = xPath.indexOf('{');
					variableEnd = xPath.indexOf('}');
					if (variableStart == 0
					 && variableStart < variableEnd) {
						String variableName = xPath.substring(variableStart + 1,variableEnd);
						String variableValue = properties.getString(variableName);
						String fullPath = "";
						if (!StringUtils.isNullOrEmpty(variableValue)) {
							if (variableEnd != xPath.length() - 1) {
								fullPath = variableValue + xPath.substring(variableEnd + 1);
							} else {
								if (!variableValue.endsWith("/"))
									variableValue = variableValue + "/";
								fullPath = variableValue + columnName;
							}
							xPath = fullPath;
						}
					} else if (!xPath.startsWith("/")) {
						xPath = baseElement
								+ (needDelim ? "/" : "")
								+ xPath;
					}
				} else {
					xPath = baseElement
							+ (needDelim ? "/" : "")
							+ columnName;
				}
			}
			// Columns marked other:pushElementName get repeatnameelementmap pairs and stay out of
			// the alias table.
			if (pushedElement) {
				properties.setValue("repeatnameelementmappath" + "#",xPath);
				properties.setValue("repeatnameelementmapname" + "#",columnName.toLowerCase());
			} else {
				allPaths.put(columnName.toLowerCase(),xPath);
			}

			// See if there are any columns in the schema that start with this column name.
			// If so, append the remaining elements of their traversal path to the xPath
			// and add JSONPaths for those as well.
			if (columns != null) {
				// For each listed name of the form column.rest that is not yet in the table, the
				// column's path is extended one segment at a time: numeric parts become [n] and
				// others become /part. Example: column addr with path root/addr and name
				// addr.lines.0 gives root/addr/lines[0].
				Enumeration<String> aliases = columns.elements();
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					if (alias.startsWith(columnName + ".")
					 && !allPaths.containsKey(alias)) {
						String path = xPath;
						String[] innerPath = StringUtils.split(alias,true,".");
						for (int j = 1; j < innerPath.length; j++) {
							if (StringUtils.isNumeric(innerPath[j]))
								path += "[" + innerPath[j] + "]";
							else
								path += "/" + innerPath[j];
						}
						allPaths.put(alias.toLowerCase(),path);
					}
				}
			}
		}

		// iterate over all JSONPaths specified by the user and the columnSpecs, setting each to the mapping property

		Enumeration paths = allPaths.keys();
		// Hashtable key order is unspecified, so the mapping pairs may be written in any order.
		while (paths.hasMoreElements()) {
			String alias = (String)paths.nextElement();
			if (jsonRowsFormat) {
				// The rowcolumnmap pairs go to the properties field, which is the same object that
				// execute passes in.
				this.properties.setValue("rowcolumnmapname" + "#",(String)allPaths.get(alias));
				this.properties.setValue("rowcolumnmapalias" + "#",alias);
			} else {
				properties.setValue("elementmappath" + "#",(String)allPaths.get(alias));
				properties.setValue("elementmapname" + "#",alias);
			}
		}

		if (specs.getSelect() != null) {
			HttpAdoUtils.applySelectFilterWithPaths(query,specs.getSelect(),properties,uris);
			if (streaming) {
				if (documentHelper == null)
					documentHelper = new DocumentHelper(properties,query);
				if (jsonRowsFormat) {
					documentHelper.prepare(properties,session,jsonRowsFormat,this.properties);
				} else {
					documentHelper.prepare(properties,session,jsonRowsFormat);
				}
			}
		}

		// The row set receives the source list from resolveUris.
		JsonUriSet rowSet = new JsonUriSet();
		rowSet.setUris(uris);
		if (streaming) {
			handler.onRows(new ArrayList<PropertyBag>(java.util.Arrays.asList(session.executeOperation(rowSet,properties))));
		} else {
			int defaultPageSize = StringUtils.toInt(properties.getString("pagesize"),1000);
			iterator = new RowCursor(session,rowSet,properties);
			iterator.setMode(1);
			iterator.setMaxBuffered(defaultPageSize * 5);
			iterator.setTimeout(connection.getInt("timeout",60));
			StateStore store = (StateStore)session.getAttribute("statestore");
			// The GetOperation is stored under getop beside the cursor. Both are removed when the
			// cursor finishes in execute or when a fetch fails.
			GetOperation getOp = new GetOperation(rowSet);
			store.put(properties.getString("iteratorid"),new CursorWrapper(iterator));
			store.put("getop",getOp);
			fetchRowsInto(properties,defaultPageSize,store);
		}
	}

	/**
	 * Fetches without a state store, so a failure leaves any stored cursor in place.
	 */
	public int fetchRows(PropertyBag properties, int requestedCount) throws AuthException {
		return fetchRowsInto(properties,requestedCount,null);
	}

	/**
	 * Writes up to requestedCount rows from the cursor into the session and returns how many it
	 * wrote. After a row, timeout is 0 and the next wait is waitForRow(0); after an empty poll it
	 * is back to 1 and the wait is waitForRow(-1). The loop ends at requestedCount rows, when the
	 * cursor finishes, or when the thread is interrupted, and the interrupt flag is restored.
	 * Example: requestedCount 2 with five rows ready returns 2.
	 */
	public int fetchRowsInto(PropertyBag properties, int requestedCount, StateStore stateStore) throws AuthException {
		int rowsFetched = 0;
		int timeout = 1;
		try {
			boolean result;
			do {
				result = iterator.waitForRow(timeout != 0 ? -1 : 0);
				if (result) {
					timeout = 0;
					rowsFetched++;
					iterator.writeRow(session);
					// If we haven't fetched the requested number of rows and the iterator
					// is not finished, then don't break from the loop
					if (rowsFetched < requestedCount && !iterator.isFinished())
						continue;
				}
				try {
					Thread.sleep(1);
				} catch (InterruptedException interrupted) {
					Thread.currentThread().interrupt();
					break;
				}
				// If we have fetched the requested number of rows, or the iterator has set the
				// appropriate status, then break from the loop
				if (rowsFetched >= requestedCount || iterator.isFinished())
					break;

				timeout = 1;
			} while (true);
		} catch (AuthException e) {
			// On a failure the stored cursor and getop are removed, so the next call with this
			// iteratorid starts a new query; the error is then rethrown.
			String iteratorID = properties.getString("iteratorid");
			if (stateStore != null && !StringUtils.isNullOrEmpty(iteratorID)) {
				stateStore.remove(iteratorID);
				stateStore.remove("getop");
			}
			throw e;
		}
		return rowsFetched;
	}

	/**
	 * Drops the ErrorInfo table from the connection's session, wrapping any failure through
	 * ErrorFactory.
	 */
	public void clearErrorInfo() throws AuthException {
		try {
			connection.getSession().drop(errorInfo);
		}	catch (Exception e) {
			throw ErrorFactory.wrap(e);
		}
	}

	/**
	 * Always drops ErrorInfo first, then recreates it only when the row set reports error URIs.
	 * Each URI gets one row, with its description read at the same index.
	 */
	public void writeErrorInfo(JsonUriSet rowSet) throws AuthException {
		try {
			clearErrorInfo();
			if (rowSet == null
				|| rowSet.getErrorUris() == null
				|| rowSet.getErrorUris().size() == 0)
				return;
			TableSession errorStore = connection.getSession();
			errorStore.createTable(errorInfo,new Column[]{new Column("URI",12,2000),new Column("Description",12,2000)});
			for (int i = 0; i < rowSet.getErrorUris().size(); i++) {
				Vector values = new Vector();
				values.add(rowSet.getErrorUris().get(i));
				values.add(rowSet.getErrorDescriptions().get(i));
				errorStore.insert(errorInfo,values);
			}
		} catch (Exception e) {
			throw ErrorFactory.wrap(e);
		}
	}

	/**
	 * Sets uris to the source files found for these settings and copies the first into uri index
	 * 0. It returns whether the settings name several source files, which makes execute use
	 * executeWithColumns.
	 */
	public boolean resolveUris(Request session, PropertyBag properties) throws AuthException {
		uris = DataSourcePaths.getDataSourceFiles(session,properties,separator,quoteChar);
		boolean multipleSourceFile = DataSourcePaths.isMultipleFileSource(properties,uris,separator,quoteChar);
		if (uris.size() > 0)
			properties.setValueAt("uri",uris.get(0),0);

		return multipleSourceFile;
	}

}
