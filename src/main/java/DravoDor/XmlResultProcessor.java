package DravoDor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Reads XML results from one or more URIs and pushes each parsed row into the request. Each row
 * can carry extra columns for response headers, cookies, the source URI, reflected values and
 * normalized currency values.
 */
public class XmlResultProcessor extends AbstractDataSource implements RequestHandler, ProcessorHandler {
    RequestContext request;
    ArrayList<String> currencyNames;
    boolean pushRowsNext = false;
    boolean pushErrors = false;
    ArrayList<String> errorKeys = new ArrayList<>();
    ArrayList<String> errorMessages = new ArrayList<>();

    int limit = 0;
    boolean includeResourceColumns = false;
    String currentUri = null;
    String[] reflectedNames = null;
    String[] reflectedValues = null;
    int[] reflectedIndexes = null;
    String[] pushHeaders = null;
    String[] pushCookies = null;

    List<String> uris;

    int callCount = 0;

    @Override
    public String getTypeName() {
        return "";
    }

    @Override
    public void execute(RequestContext request) throws AdoException {

        this.request = request;

        // The URI list is built only once per instance. A list given through setUris before the
        // first call replaces the "uri" values of the request.
        if(uris == null){
            uris = readUris();
        }

        // With parsedata off, only the first URI is processed and none of the parser setup below
        // runs. At least one URI is needed, or get(0) throws IndexOutOfBoundsException.
        if (!StringUtils.toBoolean(request.getValue("parsedata"), true)) {
            processUri(request, uris.get(0));
            return;
        }

        final boolean usePageIdColumns = StringUtils.toBoolean(request.getValue("pageidcolumns"), false);
        pushErrors = StringUtils.toBoolean(request.getValue("pusherrorsinresultset"), false);

        includeResourceColumns = StringUtils.toBoolean(request.getValue("includeresourcecolumns"), false);

        SavedIndexes saved = null;
        StateStore state = null;
        if (usePageIdColumns) {
            // When pageidcolumns is on, a state store must be in the request. Indexes saved there
            // by an earlier call are handed to the stream parser.
            state = (StateStore) request.getObject("statestore");
            saved = (SavedIndexes) state.get("xmlsavedindexes");
        }

        final int nh = request.getCount("pushresponseheader");
        if (nh > 0) {
            pushHeaders = new String[nh];
            for (int i = 0; i < nh; i++) {
                String s1 = request.getValueAt("pushresponseheader", i);
                // Header names are lowercased here, and onRow looks them up in the response
                // headers by this lowercased name.
                s1 = s1.toLowerCase();
                pushHeaders[i] = s1;
            }
        }

        final int nc = request.getCount("pushresponsecookie");
        if (nc > 0) {
            pushCookies = new String[nc];
            for (int i = 0; i < nc; i++) {
                String ss = request.getValueAt("pushresponsecookie", i);
                pushCookies[i] = ss;
            }
        }

        pushRowsNext = StringUtils.toBoolean(request.getValue("pushrowsnext"), false);
        limit = StringUtils.toInt(request.getValue("Limit"), 0);
        final int pageSize = StringUtils.toInt(request.getValue("PageSize"), 1000);
        if ((limit > 0) && (limit < pageSize)) {
            limit = limit;
        }
        String parenttablePath = request.getValue("parenttablepath");

        int collectionMode = CollectionModes.DELIMITED;
        // Any value other than PUSHEACHENTRY, in any case, falls back to DELIMITED.
        final String CM = StringUtils.defaultIfEmpty(request.getValue("collectionmode"), "DELIMITED").toUpperCase();
        if (CM.equals("PUSHEACHENTRY")) {
            collectionMode = CollectionModes.PUSH_EACH_ENTRY;
        }
        decoding = StringUtils.defaultIfEmpty(request.getValue("decoding"), "NONE").toUpperCase();
        // Only NONE, or an empty value, turns decoding off.
        if (decoding.equalsIgnoreCase("NONE")) {
            noDecoding = true;
        } else {
            noDecoding = false;
        }

        for (int i = 0; i < request.getProperties().getInt("currencyname"); i++) {
            // The list is created only when at least one currency name is given. onRow skips
            // currency handling while it is null.
            if (currencyNames == null) {
                currencyNames = new ArrayList<>();
            }
            currencyNames.add(request.getValueAt("currencyname", i));
        }

        Hashtable<String, String> contentaggregateNames = new Hashtable<>();
        // Paths and names are paired by position, so the two counts must match.
        if (request.getCount("elementmappath") != request.getCount("elementmapname")) {
            throw ExceptionFactory.wrap(new RequestBuilders("You must specify an elementmappath for each elementmapname, and vice versa."));
        }

        for (int i = 0; i < request.getProperties().getInt("elementmappath"); i++) {
            contentaggregateNames.put(request.getValueAt("elementmappath", i), request.getValueAt("elementmapname", i));
        }

        final Hashtable<String, String> attributesOfElements = new Hashtable<>();
        if (request.getCount("aggregatepath") != request.getCount("aggregatename")) {
            throw ExceptionFactory.wrap(new RequestBuilders("You must specify an aggregatepath for each aggregatename, and vice versa."));
        }
        for (int i = 0; i < request.getProperties().getInt("aggregatepath"); i++) {
            attributesOfElements.put(request.getValueAt("aggregatepath", i), request.getValueAt("aggregatename", i));
        }

        // These paths map to fixed column names that onRow looks for in the first row to detect an
        // error result.
        if (!StringUtils.isEmpty(request.getValue("resultcodexpath"))) {
            contentaggregateNames.put(request.getValue("resultcodexpath"), "resultcodexpath");
        }
        if (!StringUtils.isEmpty(request.getValue("resultsuccesscode"))) {
            contentaggregateNames.put(request.getValue("resultsuccesscode"), "resultsuccesscode");
        }
        if (!StringUtils.isEmpty(request.getValue("errormsgxpath"))) {
            contentaggregateNames.put(request.getValue("errormsgxpath"), "errormsgxpath");
        }
        if (request.getCount("reflectedelementname") > 0) {
            // Names and values are paired by position; their columns are added to rows in onRow.
            if (request.getCount("reflectedelementname") != request.getCount("reflectedelementvalue")) {
                throw ExceptionFactory.wrap(new RequestBuilders("You must specify an reflectedelementvalue for each reflectedelementname, and vice versa."));
            }
            reflectedNames = new String[request.getProperties().getInt("reflectedelementname")];
            reflectedValues = new String[request.getProperties().getInt("reflectedelementname")];
            for (int i = 0; i < reflectedNames.length; i++) {
                reflectedNames[i] = request.getValueAt("reflectedelementname", i);
                reflectedValues[i] = request.getValueAt("reflectedelementvalue", i);
            }
        }

        final String xmlFormat = StringUtils.defaultIfEmpty(request.getValue("XMLFormat"), "XML").toUpperCase();
        // Only XML and XMLTABLE are accepted, in any case; anything else fails with 327683.
        if (xmlFormat.equals("XML") || xmlFormat.equals("XMLTABLE")) {
            if (xmlFormat.equals("XMLTABLE")) {
                tableParser = new XmlTableParser(request);
                tableParser.setHandler(this);
                tableParser.setElementMap(contentaggregateNames);
                tableParser.setRowsPath(request.getValue("rowspath"));
                tableParser.setColumnNamePath(request.getValue("columnnamepath"));
                tableParser.setColumnValuePath(request.getValue("columnvaluepath"));
                tableParser.setCollectionMode(collectionMode);
                tableParser.setStrictRows(false);
                tableParser.setQualifyColumns(StringUtils.defaultIfEmpty(request.getValue("qualifycolumns"), "none"));
                tableParser.setDropPrefixCount(StringUtils.toInt(request.getValue("dropprefixcount"), 0));
                tableParser.setFlattenRowLimit(StringUtils.toInt(request.getValue("flattenrowlimit"), 0));
                final Hashtable<String, String> rowColumnMap = new Hashtable<>();
                if (request.getCount("rowcolumnmapname") != request.getCount("rowcolumnmapalias")) {
                    throw ExceptionFactory.wrap(new RequestBuilders("You must specify an rowcolumnmapname for each rowcolumnmapalias, and vice versa."));
                }
                for (int i = 0; i < request.getProperties().getInt("rowcolumnmapname"); i++) {
                    final String key = request.getValueAt("rowcolumnmapname", i);
                    final String val = request.getValueAt("rowcolumnmapalias", i);
                    rowColumnMap.put(key, val);
                }
                tableParser.setRowColumnMap(rowColumnMap);
                // The table parser is prepared once here, while the stream parser is prepared
                // again before each URI in the loop below.
                tableParser.prepare();
            } else {
                xmlParser = new XmlStreamParser(request);
                xmlParser.setHandler(this);
                xmlParser.setGetAllRepeatElementTags(StringUtils.toBoolean(request.getValue("getallrepeatelementtags"), false));
                xmlParser.setPushAttributes(StringUtils.toBoolean(request.getValue("pushattributes"), false));
                xmlParser.setAcceptContentType(StringUtils.defaultIfEmpty(request.getValue("acceptcontenttype"), ""));
                xmlParser.setIdentifyAggregates(StringUtils.toBoolean(request.getValue("identifyaggregates"), false));
                xmlParser.setCollectionMode(collectionMode);
                // Only the first character of pathdelimiter is used, so "::" acts as ":".
                xmlParser.setPathDelimiter(StringUtils.defaultIfEmpty(request.getValue("pathdelimiter"), ".").charAt(0));
                xmlParser.setValueDelimiter(StringUtils.defaultIfEmpty(request.getValue("valuedelimiter"), ","));
                xmlParser.setQualifyColumns(StringUtils.defaultIfEmpty(request.getValue("qualifycolumns"), "none"));
                xmlParser.setDropPrefixCount(StringUtils.toInt(request.getValue("dropprefixcount"), 0));
                xmlParser.setFlattenRowLimit(StringUtils.toInt(request.getValue("flattenrowlimit"), 0));
                xmlParser.setPushOuterValueRow(StringUtils.toBoolean(request.getValue("pushoutervaluerow"), false));
                xmlParser.setSelfClosingTagsAsEmpty(StringUtils.toBoolean(request.getValue("selfclosingtagsasempty"), false));
                ((XmlStreamParser) xmlParser).setDataModel(StringUtils.defaultIfEmpty(request.getValue("datamodel"), ""));
                ((XmlStreamParser) xmlParser).setPostProcessing(false);
                ((XmlStreamParser) xmlParser).setPushKeyColumn(StringUtils.toBoolean(request.getValue("pushkeycolumn"), true));
                ((XmlStreamParser) xmlParser).setKeyColumnName(StringUtils.defaultIfEmpty(request.getValue("keycolumnname"), ""));
                ((XmlStreamParser) xmlParser).setKeyColumnTableDelimiter(StringUtils.defaultIfEmpty(request.getValue("keycolumntabledelimiter"), ":"));
                ((XmlStreamParser) xmlParser).setParentTablePath(parenttablePath);
                if (saved != null) {
                    ((XmlStreamParser) xmlParser).setSavedIndexes(saved.indexes);
                }
                final ArrayList<String> repeatelements = new ArrayList<>();
                for (int i = 0; i < request.getProperties().getInt("repeatelement"); i++) {
                    repeatelements.add(request.getValueAt("repeatelement", i));
                }
                xmlParser.setElementMap(contentaggregateNames);
                xmlParser.setAggregateMap(attributesOfElements);
                xmlParser.setRepeatElements(repeatelements);
            }

        } else {
            throw ExceptionFactory.wrap(new RequestBuilders(327683, "Invalid xmlFormat specified: " + xmlFormat));
        }

        // Cleared on every call so the error lists describe only the URIs of this run.
        errorKeys.clear();
        errorMessages.clear();
        final int nCount = uris.size();
        if (nCount > 1) {
            singleSource = false;
        }
        try {
            for (int i = 0; i < nCount; i++) {
                // If callCount is unchanged after processing, this URI produced no rows.
                int prevCallCount = callCount;
                try {
                    if (xmlParser != null) {
                        xmlParser.prepare();
                    }
                    currentUri = uris.get(i);
                    processUri(request, currentUri);
                    // With pusherrorsinresultset, a failure is recorded against its URI and the
                    // loop goes on. pendingError is cleared so it is not thrown at the end.
                    if (pushErrors) {
                        if (pendingError != null) {
                            errorKeys.add(currentUri);
                            errorMessages.add(pendingError.getMessage());
                            pendingError = null;
                        } else if (prevCallCount == callCount) {
                            errorKeys.add(currentUri);
                            errorMessages.add("No results found in the file.  May be invalid XML or an incorrect XML document structure for the table.");
                        }
                    }
                } catch (AdoException e1) {
                    if (pushErrors) {
                        errorKeys.add(request.getValueAt("uri", i));
                        errorMessages.add(e1.getMessage());
                        pendingError = null;
                    } else {
                        // Without pushErrors, the first failing URI stops the remaining ones,
                        // though finish still runs.
                        throw e1;
                    }
                }
            }
        } finally {
            // Runs whether or not a URI failed.
            finish();
        }

        // Stores the parser's indexes so the next call for this state store resumes from them.
        if ((state != null) && (xmlParser != null)) {
            saved = new SavedIndexes();
            saved.indexes = ((XmlStreamParser) xmlParser).getSavedIndexes();
            state.put("xmlsavedindexes", saved);
        }
        // A pending error that was not collected per URI is thrown only after finish has run and
        // the indexes are saved.
        if (pendingError != null) {
            throw pendingError;
        }
    }

    @Override
    public void onRow(final RequestContext request) throws AdoException {
        // callCount is never reset in execute, so it counts rows over all URIs and calls on this
        // instance. The first-row checks below therefore apply only to the very first row.
        callCount++;
        final PropertyBag pb = this.request.getCurrentRow();
        // A first row holding a result code is compared, ignoring case, with resultsuccesscode. A
        // mismatch fails with 327685 and the errormsgxpath value as message.
        if (callCount == 1
                && pb.getColumnMap().containsKey("resultcodexpath")) {
            if (!pb.getStringAt("resultcodexpath", 0).toLowerCase().equals(request.getValue("resultsuccesscode").toLowerCase())) {
                throw ExceptionFactory.wrap(new RequestBuilders(327685, pb.getStringAt("errormsgxpath", 0)));
            }
        } else if (callCount == 1
                && pb.getColumnMap().containsKey("errormsgxpath")) {
            throw ExceptionFactory.wrap(new RequestBuilders(327685, pb.getStringAt("errormsgxpath", 0)));
        }


        if (pushRowsNext) {
            // Holds the running row count, so the third pushed row gets "3".
            pb.setNamed("rows@next", StringUtils.valueOf(callCount));
        }

        if ((pushHeaders != null) && (response != null)) {
            final Hashtable ht = response.getHeaders();
            for (final String element : pushHeaders) {
                // The column is "header:" plus the lowercased name. A header missing from the
                // response gives a null value.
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
            // Tags the row with the URI it came from, which differs per URI when several are read.
            pb.setValue(XmlConstants.RESOURCE_COLUMN.toLowerCase(), currentUri);
        }

        if (reflectedValues != null) {
            // The first row adds the reflected columns and remembers their positions; later rows fill them by position.
            if (callCount == 1) {
                reflectedIndexes = new int[reflectedValues.length];
                for (int i = 0; i < reflectedNames.length; i++) {
                    pb.setValue(reflectedNames[i], reflectedValues[i]);
                    reflectedIndexes[i] = pb.getCount(ColumnNameUtil.normalize(reflectedNames[i]));
                }
            } else {
                reflectedNames = null;
                for (int i = 0; i < reflectedValues.length; i++) {
                    pb.setStringAt(reflectedIndexes[i], reflectedValues[i]);
                }
            }
        }

        if (currencyNames != null) {
            for (final String cname : currencyNames) {
                final String snum = pb.getString(cname);
                // Empty or missing currency values are left as they are.
                if (!StringUtils.isEmpty(snum)) {
                    pb.setValue(cname, StringUtils.normalizeCurrency(snum));
                }
            }
        }
        // Pushed only after every added column is set, so all of them reach the result.
        this.request.pushRow();
    }

    public ArrayList<String> getErrorKeys() {
        return errorKeys;
    }

    public ArrayList<String> getErrorMessages() {
        return errorMessages;
    }

    /**
     * Must be called before the first execute to take effect, because execute reads the "uri"
     * values only while this list is null.
     */
    public void setUris(ArrayList<String> uris) {
        this.uris = uris;
    }

    /**
     * Returns the "uri" values in request order; the list is empty when none are given.
     */
    private List<String> readUris() throws AdoException {
        List<String> uris = new ArrayList<>();
        int uriCount = request.getCount("uri");
        for (int index = 0; index < uriCount; index++) {
            uris.add(request.getValueAt("uri", index));
        }
        return uris;
    }
}
