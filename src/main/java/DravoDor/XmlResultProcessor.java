/*
 * Reads one or more XML sources named by the request and pushes each parsed row back through that
 * request, taking all settings from request properties. execute builds either an XmlTableParser
 * (XMLTABLE) or an XmlPushReader (XML) with this object as its handler, then calls processUri for
 * each URI. The parser calls onRow for each row. onRow checks the first row of each URI against
 * the result-code settings, adds header, cookie, resource, reflected and currency columns, then
 * calls request.push(). The loop and onRow share callCount and prevCallCount to find each URI's
 * first row and any URI that gave no rows.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class XmlResultProcessor extends StreamReaderBase implements Authenticator, ProcessorHandler {
    /**
     * Set by execute and read by onRow, which takes the input item from it and pushes through it;
     * onRow's own request parameter is used only to read resultsuccesscode.
     */
    Request request;
    /**
     * Stays null unless at least one currencyname is given; onRow skips currency normalization
     * while it is null.
     */
    ArrayList<String> currencyNames;
    boolean pushRowsNext = false;
    boolean pushErrors = false;
    /**
     * errorKeys and errorMessages are parallel lists: entry i of each belongs to the same failed
     * URI. Both are cleared at the start of each parsing run.
     */
    ArrayList<String> errorKeys = new ArrayList<>();
    ArrayList<String> errorMessages = new ArrayList<>();

    /**
     * Zero or less means no row limit; a limit of 10 lets rows 1 to 10 through and stops the
     * source at row 11.
     */
    int limit = 0;
    boolean includeResourceColumns = false;
    String currentUri = null;
    String[] reflectedNames = null;
    String[] reflectedValues = null;
    /**
     * Filled only on the row where callCount is 1, with the value count for each reflected name
     * after normalization.
     */
    int[] reflectedIndexes = null;
    String[] pushHeaders = null;
    String[] pushCookies = null;

    /**
     * Either given through setUris or read from the "uri" values on the first execute, then kept
     * for later calls.
     */
    List<String> uris;

    int callCount = 0;
    int prevCallCount = 0;

    @Override
    public String getName() {
        return "xmlRead";
    }

    @Override
    public void execute(Request request) throws AdoException {

        this.request = request;

        // URIs are loaded only once, so a later execute on the same instance reuses the first list
        // even if the request names other URIs.
        if(uris == null){
            uris = readUris();
        }

        // With parsedata false, only the first URI goes to processUri, with no parser set up and
        // without the error handling of the main loop; an empty URI list fails at get(0).
        if (!StringUtils.toBoolean(request.getString("parsedata"), true)) {
            processUri(request, uris.get(0));
            return;
        }

        final boolean usePageIdColumns = StringUtils.toBoolean(request.getString("pageidcolumns"), false);
        pushErrors = StringUtils.toBoolean(request.getString("pusherrorsinresultset"), false);

        includeResourceColumns = StringUtils.toBoolean(request.getString("includeresourcecolumns"), false);

        SavedIndexes saved = null;
        StateStore state = null;
        // pageidcolumns needs a "statestore" request attribute; saved stays null when no indexes
        // were stored by an earlier run.
        if (usePageIdColumns) {
            state = (StateStore) request.getAttribute("statestore");
            saved = (SavedIndexes) state.get("xmlsavedindexes");
        }

        // Header names are lowercased so that onRow looks them up in the response header table by
        // their lowercase key; cookie names are kept exactly as given.
        final int headerCount = request.getInt("pushresponseheader");
        if (headerCount > 0) {
            pushHeaders = new String[headerCount];
            for (int i = 0; i < headerCount; i++) {
                String s1 = request.getStringAt("pushresponseheader", i);
                s1 = s1.toLowerCase();
                pushHeaders[i] = s1;
            }
        }

        final int cookieCount = request.getInt("pushresponsecookie");
        if (cookieCount > 0) {
            pushCookies = new String[cookieCount];
            for (int i = 0; i < cookieCount; i++) {
                String ss = request.getStringAt("pushresponsecookie", i);
                pushCookies[i] = ss;
            }
        }

        pushRowsNext = StringUtils.toBoolean(request.getString("pushrowsnext"), false);
        limit = StringUtils.toInt(request.getString("Limit"), 0);
        String parenttablePath = request.getString("parenttablepath");

        int collectionMode = CollectionModes.DELIMITED;
        // The value is upper-cased, so "pusheachentry" also selects push-each-entry; any other
        // value, known or not, leaves DELIMITED.
        final String CM = StringUtils.defaultIfEmpty(request.getString("collectionmode"), "DELIMITED").toUpperCase();
        if (CM.equals("PUSHEACHENTRY")) {
            collectionMode = CollectionModes.PUSH_EACH_ENTRY;
        }
        // decoding and noDecoding are inherited; an empty value defaults to "NONE", and any casing
        // of none sets noDecoding to true.
        decoding = StringUtils.defaultIfEmpty(request.getString("decoding"), "NONE").toUpperCase();
        if (decoding.equalsIgnoreCase("NONE")) {
            noDecoding = true;
        } else {
            noDecoding = false;
        }

        for (int i = 0; i < request.getProperties().getInt("currencyname"); i++) {
            if (currencyNames == null) {
                currencyNames = new ArrayList<>();
            }
            currencyNames.add(request.getStringAt("currencyname", i));
        }

        Hashtable<String, String> elementMap = new Hashtable<>();
        // Paths and names are paired by index, so their counts must match; two paths with one name
        // throw before any source is read.
        if (request.getInt("elementmappath") != request.getInt("elementmapname")) {
            throw ErrorFactory.wrap(new ErrorBuilder("You must specify an elementmappath for each elementmapname, and vice versa."));
        }

        for (int i = 0; i < request.getProperties().getInt("elementmappath"); i++) {
            // A repeated path keeps only the name given last, since Hashtable.put replaces the
            // earlier entry.
            elementMap.put(request.getStringAt("elementmappath", i), request.getStringAt("elementmapname", i));
        }

        final Hashtable<String, String> aggregateMap = new Hashtable<>();
        if (request.getInt("aggregatepath") != request.getInt("aggregatename")) {
            throw ErrorFactory.wrap(new ErrorBuilder("You must specify an aggregatepath for each aggregatename, and vice versa."));
        }
        for (int i = 0; i < request.getProperties().getInt("aggregatepath"); i++) {
            aggregateMap.put(request.getStringAt("aggregatepath", i), request.getStringAt("aggregatename", i));
        }

        // These optional settings are added to the element map under fixed names so that their
        // values reach the input item, where onRow reads them by those names.
        if (!StringUtils.isEmpty(request.getString("resultcodexpath"))) {
            elementMap.put(request.getString("resultcodexpath"), "resultcodexpath");
        }
        if (!StringUtils.isEmpty(request.getString("resultsuccesscode"))) {
            elementMap.put(request.getString("resultsuccesscode"), "resultsuccesscode");
        }
        if (!StringUtils.isEmpty(request.getString("errormsgxpath"))) {
            elementMap.put(request.getString("errormsgxpath"), "errormsgxpath");
        }
        // The pairing check runs only when at least one reflected name is given; values with no
        // names are ignored.
        if (request.getInt("reflectedelementname") > 0) {
            if (request.getInt("reflectedelementname") != request.getInt("reflectedelementvalue")) {
                throw ErrorFactory.wrap(new ErrorBuilder("You must specify an reflectedelementvalue for each reflectedelementname, and vice versa."));
            }
            reflectedNames = new String[request.getProperties().getInt("reflectedelementname")];
            reflectedValues = new String[request.getProperties().getInt("reflectedelementname")];
            for (int i = 0; i < reflectedNames.length; i++) {
                reflectedNames[i] = request.getStringAt("reflectedelementname", i);
                reflectedValues[i] = request.getStringAt("reflectedelementvalue", i);
            }
        }

        // An empty format defaults to XML; any value other than XML or XMLTABLE throws error
        // 327683.
        final String xmlFormat = StringUtils.defaultIfEmpty(request.getString("XMLFormat"), "XML").toUpperCase();
        if (xmlFormat.equals("XML") || xmlFormat.equals("XMLTABLE")) {
            if (xmlFormat.equals("XMLTABLE")) {
                tableParser = new XmlTableParser(request);
                tableParser.setHandler(this);
                tableParser.setElementMap(elementMap);
                tableParser.setRowsPath(request.getString("rowspath"));
                tableParser.setColumnNamePath(request.getString("columnnamepath"));
                tableParser.setColumnValuePath(request.getString("columnvaluepath"));
                tableParser.setCollectionMode(collectionMode);
                tableParser.setStrictRows(false);
                tableParser.setQualifyColumns(StringUtils.defaultIfEmpty(request.getString("qualifycolumns"), "none"));
                tableParser.setDropPrefixCount(StringUtils.toInt(request.getString("dropprefixcount"), 0));
                tableParser.setFlattenRowLimit(StringUtils.toInt(request.getString("flattenrowlimit"), 0));
                final Hashtable<String, String> rowColumnMap = new Hashtable<>();
                if (request.getInt("rowcolumnmapname") != request.getInt("rowcolumnmapalias")) {
                    throw ErrorFactory.wrap(new ErrorBuilder("You must specify an rowcolumnmapname for each rowcolumnmapalias, and vice versa."));
                }
                for (int i = 0; i < request.getProperties().getInt("rowcolumnmapname"); i++) {
                    final String key = request.getStringAt("rowcolumnmapname", i);
                    final String val = request.getStringAt("rowcolumnmapalias", i);
                    rowColumnMap.put(key, val);
                }
                tableParser.setRowColumnMap(rowColumnMap);
                // The table parser is prepared once here, while the push reader is prepared again
                // before each URI in the loop below.
                tableParser.prepare();
            } else {
                reader = new XmlPushReader(request);
                reader.setHandler(this);
                reader.setGetAllRepeatElementTags(StringUtils.toBoolean(request.getString("getallrepeatelementtags"), false));
                reader.setPushAttributes(StringUtils.toBoolean(request.getString("pushattributes"), false));
                reader.setAcceptContentType(StringUtils.defaultIfEmpty(request.getString("acceptcontenttype"), ""));
                reader.setIdentifyAggregates(StringUtils.toBoolean(request.getString("identifyaggregates"), false));
                reader.setCollectionMode(collectionMode);
                // Only the first character of pathdelimiter is used; an empty value falls back to
                // ".".
                reader.setPathDelimiter(StringUtils.defaultIfEmpty(request.getString("pathdelimiter"), ".").charAt(0));
                reader.setValueDelimiter(StringUtils.defaultIfEmpty(request.getString("valuedelimiter"), ","));
                reader.setQualifyColumns(StringUtils.defaultIfEmpty(request.getString("qualifycolumns"), "none"));
                reader.setDropPrefixCount(StringUtils.toInt(request.getString("dropprefixcount"), 0));
                reader.setFlattenRowLimit(StringUtils.toInt(request.getString("flattenrowlimit"), 0));
                reader.setPushOuterValueRow(StringUtils.toBoolean(request.getString("pushoutervaluerow"), false));
                reader.setSelfClosingTagsAsEmpty(StringUtils.toBoolean(request.getString("selfclosingtagsasempty"), false));
                reader.setDataModel(StringUtils.defaultIfEmpty(request.getString("datamodel"), ""));
                reader.setPostProcessing(false);
                reader.setPushKeyColumn(StringUtils.toBoolean(request.getString("pushkeycolumn"), true));
                reader.setKeyColumnName(StringUtils.defaultIfEmpty(request.getString("keycolumnname"), ""));
                reader.setKeyColumnTableDelimiter(StringUtils.defaultIfEmpty(request.getString("keycolumntabledelimiter"), ":"));
                reader.setParentTablePath(parenttablePath);
                // Passes on the indexes that an earlier run stored under "xmlsavedindexes" in the
                // state store.
                if (saved != null) {
                    reader.setSavedIndexes(saved.indexes);
                }
                final ArrayList<String> repeatelements = new ArrayList<>();
                for (int i = 0; i < request.getProperties().getInt("repeatelement"); i++) {
                    repeatelements.add(request.getStringAt("repeatelement", i));
                }
                reader.setElementMap(elementMap);
                reader.setAggregateMap(aggregateMap);
                reader.setRepeatElements(repeatelements);
            }

        } else {
            throw ErrorFactory.wrap(new ErrorBuilder(327683, "Invalid xmlFormat specified: " + xmlFormat));
        }

        errorKeys.clear();
        errorMessages.clear();
        final int nCount = uris.size();
        // The inherited singleSource flag is cleared for several URIs; it is not set back to true
        // here.
        if (nCount > 1) {
            singleSource = false;
        }
        try {
            for (int i = 0; i < nCount; i++) {
                // If callCount is unchanged after processing, this URI produced no rows; the
                // URI's first row is the one after prevCallCount.
                prevCallCount = callCount;
                try {
                    if (reader != null) {
                        // Each URI starts from a freshly prepared push reader.
                        reader.prepare();
                    }
                    currentUri = uris.get(i);
                    processUri(request, currentUri);
                    // With pusherrorsinresultset, a failure is recorded against its URI and the
                    // loop goes on. loadError is cleared so it is not thrown at the end.
                    if (pushErrors) {
                        if (loadError != null) {
                            errorKeys.add(currentUri);
                            errorMessages.add(loadError.getMessage());
                            loadError = null;
                        } else if (prevCallCount == callCount) {
                            errorKeys.add(currentUri);
                            errorMessages.add("No results found in the file.  May be invalid XML or an incorrect XML document structure for the table.");
                        }
                    }
                } catch (AdoException e1) {
                    // The thrown message is recorded against the URI that was being read, and the
                    // loop goes on to the next URI.
                    if (pushErrors) {
                        errorKeys.add(currentUri);
                        errorMessages.add(e1.getMessage());
                        loadError = null;
                    } else {
                        throw e1;
                    }
                }
            }
        } finally {
            // finish runs even when an exception leaves the loop.
            finish();
        }

        // Indexes are saved only for the push reader with pageidcolumns, after finish, for the
        // next run to restore.
        if ((state != null) && (reader != null)) {
            saved = new SavedIndexes();
            saved.indexes = reader.getSavedIndexes();
            state.put("xmlsavedindexes", saved);
        }
        // When pushErrors is false, an inherited loadError left by processUri is thrown only after
        // the indexes have been saved.
        if (loadError != null) {
            throw loadError;
        }
    }

    @Override
    public void onRow(final Request request) throws AdoException {
        // callCount is never reset in execute, so it counts rows over all URIs and calls on this
        // instance. The first-row checks below apply to the first row of each URI.
        callCount++;
        // Rows past the Limit are not pushed, and the read of the source stops.
        if (limit > 0 && callCount > limit) {
            stop();
            return;
        }
        final PropertyBag pb = this.request.getInputItem();
        // Only on a URI's first row: a present result code is compared with resultsuccesscode
        // ignoring case ("OK" matches "ok"), and a mismatch throws error 327685 carrying the
        // error-message value. With no result code, any error message on the first row throws the
        // same way.
        if (callCount == prevCallCount + 1
                && pb.getCount("resultcodexpath") > 0) {
            if (!pb.getStringAt("resultcodexpath", 0).toLowerCase().equals(request.getString("resultsuccesscode").toLowerCase())) {
                throw ErrorFactory.wrap(new ErrorBuilder(327685, pb.getStringAt("errormsgxpath", 0)));
            }
        } else if (callCount == prevCallCount + 1
                && pb.getCount("errormsgxpath") > 0) {
            throw ErrorFactory.wrap(new ErrorBuilder(327685, pb.getStringAt("errormsgxpath", 0)));
        }


        if (pushRowsNext) {
            // rows@next holds the running row count, so the third row across all URIs gets "3".
            pb.setNamed("rows@next", StringUtils.valueOf(callCount));
        }

        if ((pushHeaders != null) && (response != null)) {
            final Hashtable ht = response.getHeaders();
            for (final String element : pushHeaders) {
                // A header missing from the response is set to a null value.
                pb.setValue("header:" + element, (String) ht.get(element));
            }
        }
        if ((pushCookies != null) && (response != null)) {
            final Hashtable ht = response.getCookies();
            for (final String pushCookie : pushCookies) {
                pb.setValue("cookie:" + pushCookie, (String) ht.get(pushCookie));
            }
        }

        if (includeResourceColumns) {
            // The column key is the lowercased resource constant and the value is the URI being
            // read.
            pb.setValue(XmlConstants.RESOURCE_COLUMN.toLowerCase(), currentUri);
        }

        if (reflectedValues != null) {
            // Each row gets the reflected columns by name: its columns are keyed, and a later row
            // need not hold the first row's columns at the same positions.
            if (callCount == 1) {
                // callCount is 1 only for the very first row this instance handles, so
                // reflectedIndexes is not rebuilt for later URIs or later execute calls.
                reflectedIndexes = new int[reflectedValues.length];
                for (int i = 0; i < reflectedNames.length; i++) {
                    pb.setValue(reflectedNames[i], reflectedValues[i]);
                    reflectedIndexes[i] = pb.getCount(ColumnNameUtil.normalize(reflectedNames[i]));
                }
            } else {
                for (int i = 0; i < reflectedValues.length; i++) {
                    pb.setValue(reflectedNames[i], reflectedValues[i]);
                }
            }
        }

        if (currencyNames != null) {
            for (final String cname : currencyNames) {
                final String snum = pb.getString(cname);
                // Empty or missing currency values are left unchanged.
                if (!StringUtils.isEmpty(snum)) {
                    pb.setValue(cname, StringUtils.normalizeCurrency(snum));
                }
            }
        }
        // Pushed only after every added column is set on the input item.
        this.request.push();
    }

    /**
     * Returns the live list, which the next parsing run clears.
     */
    public ArrayList<String> getErrorKeys() {
        return errorKeys;
    }

    public ArrayList<String> getErrorMessages() {
        return errorMessages;
    }

    /**
     * Calling this before execute bypasses the "uri" request values, since execute reads them only
     * while uris is null.
     */
    public void setUris(ArrayList<String> uris) {
        this.uris = uris;
    }

    /**
     * Reads through the stored request, so it must run after execute has assigned it; with no uri
     * values the list is empty.
     */
    private List<String> readUris() throws AdoException {
        List<String> uris = new ArrayList<>();
        int uriCount = request.getInt("uri");
        for (int index = 0; index < uriCount; index++) {
            uris.add(request.getStringAt("uri", index));
        }
        return uris;
    }
}
