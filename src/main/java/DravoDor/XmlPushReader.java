/*
 * Turns one XML string into rows by walking StAX events in parse, which keeps parallel stacks for
 * the open elements (local and prefixed names, 1-based sibling indexes, child-name counters,
 * direct text, a has-children flag) and one scope per element on the shared scope stack. A start
 * tag pushes these, may open a row or an aggregate capture, and hands its attributes to value. An
 * end tag settles the element's text, fills the row from scope values, closes captures, hands the
 * text to value and may finish the row. value sends each column into the current row or, outside a
 * row, into storedData and the top scope. Setters configure the maps before parse, which calls
 * prepare itself and at its end records in savedIndexes how many rows it read.
 */
package DravoDor;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * The streaming XML-to-rows parser, on the JDK's StAX reader. Each element at a repeat-element
 * path starts a row. The values at the mapped paths within it (an element's text, "@name" for an
 * attribute, "[n]" for the n-th of its name) become its columns under their mapped names; an
 * aggregate path gives the element's XML (or its text, with aggregate format TEXT); a delimited
 * path gives one value per part. With all repeat-element tags (or push attributes, for
 * attributes), the unmapped leaf elements and attributes within the row are columns too, named
 * by their path below the repeat element joined with the path delimiter. Mapped values outside
 * the rows are kept (getStoredData) and, within the scope of the element holding them, given to
 * each later row that lacks them. Rows go to the row handler a page at a time, or one by one into
 * the request's item for the processor handler. Saved indexes let a later read skip the rows
 * already read of a URI.
 */
public class XmlPushReader {
    public static final String DEFAULT_AGGREGATE_FORMAT = "XML";
    private final Request request;
    private RowHandler rowHandler;
    private ProcessorHandler handler;
    /**
     * Rows per onRows call; setPageSize turns zero or negative sizes into this default.
     */
    private int pageSize = 1000;
    private boolean getAllRepeatElementTags;
    private boolean pushAttributes;
    private boolean selfClosingTagsAsEmpty;
    private boolean outputPrefix;
    /**
     * With DELIMITED, a repeated non-array value of a row is joined onto the existing one with
     * valueDelimiter instead of being set again.
     */
    private int collectionMode = CollectionModes.PUSH_EACH_ENTRY;
    private char pathDelimiter = '.';
    private String valueDelimiter = ",";
    private String fieldDelimiter = ",";
    private String pushPrefix = "";
    private String aggregateFormat = DEFAULT_AGGREGATE_FORMAT;
    private int dropPrefixCount;
    private Hashtable elementMap = new Hashtable();
    private Hashtable elementArrayMappings = new Hashtable();
    private Hashtable aggregates = new Hashtable();
    private Hashtable delimitedFields = new Hashtable();
    private ArrayList repeatElements = new ArrayList();
    /**
     * Values found outside any row, by column name, in document order; prepare replaces the table,
     * so a caller must read it before the next parse.
     */
    private Hashtable<String, Vector<String>> storedData = new Hashtable<String, Vector<String>>();
    /**
     * Rows already read per URI, with a null URI kept under the empty key; parse skips that many
     * rows and then stores the new count.
     */
    private Hashtable<String, Integer> savedIndexes = new Hashtable<String, Integer>();
    /**
     * Holds one scope per open element; values stored outside rows go into the top scope and are
     * looked up by name when a row ends.
     */
    private final ParseScopeStack scopes = new ParseScopeStack();
    /**
     * Active from a repeat element's start tag to its end tag; while active, a nested
     * repeat-element match starts no new row.
     */
    private final ParseState rowState = new ParseState();
    /**
     * Checked before each event, so parsing ends after the current one; prepare clears it.
     */
    private boolean stopped;
    // Options the parser is given but reads no further: its rows keep one shape.
    private String acceptContentType;
    private boolean identifyAggregates;
    private String qualifyColumns;
    private int flattenRowLimit;
    private boolean pushOuterValueRow;
    private String dataModel;
    private boolean postProcessing;
    private boolean pushKeyColumn;
    private String keyColumnName;
    private String keyColumnTableDelimiter;
    private String parentTablePath;
    private boolean useVectorItems;
    private boolean pushRepeatElementOrder;
    private boolean pushRowIfMissingSubRepeat;
    private boolean indexParentNodes;
    private ArrayList subRepeatElements = new ArrayList();

    public XmlPushReader(Request request) {
        this.request = request;
    }

    public void setRowHandler(RowHandler rowHandler) {
        this.rowHandler = rowHandler;
    }

    public void setHandler(ProcessorHandler handler) {
        this.handler = handler;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize > 0 ? pageSize : 1000;
    }

    public void setGetAllRepeatElementTags(boolean value) {
        this.getAllRepeatElementTags = value;
    }

    public void setPushAttributes(boolean value) {
        this.pushAttributes = value;
    }

    public void setSelfClosingTagsAsEmpty(boolean value) {
        this.selfClosingTagsAsEmpty = value;
    }

    public void setOutputPrefix(boolean value) {
        this.outputPrefix = value;
    }

    public void setCollectionMode(int mode) {
        this.collectionMode = mode;
    }

    public void setPathDelimiter(char delimiter) {
        this.pathDelimiter = delimiter;
    }

    public void setValueDelimiter(String delimiter) {
        this.valueDelimiter = delimiter;
    }

    public void setFieldDelimiter(String delimiter) {
        this.fieldDelimiter = delimiter;
    }

    public void setPushPrefix(String prefix) {
        this.pushPrefix = prefix == null ? "" : prefix;
    }

    public void setAggregateFormat(String format) {
        this.aggregateFormat = format;
    }

    public void setDropPrefixCount(int count) {
        this.dropPrefixCount = count;
    }

    /** Paths and the column names they map to. */
    public void setElementMap(Hashtable map) {
        this.elementMap = map;
    }

    /** Paths whose every occurrence is a value of its own. */
    public void setElementArrayMappings(Hashtable map) {
        this.elementArrayMappings = map;
    }

    public void setAggregateMap(Hashtable map) {
        this.aggregates = map;
    }

    public void setAggregates(Hashtable map) {
        this.aggregates = map;
    }

    public void setDelimitedFields(Hashtable map) {
        this.delimitedFields = map;
    }

    public void setRepeatElements(ArrayList paths) {
        this.repeatElements = paths;
    }

    /** The mapped paths, the repeat elements, and whether unmapped tags of a row are columns. */
    public void setPushElements(Hashtable map, ArrayList repeats, boolean allTags) {
        this.elementMap = map;
        this.repeatElements = repeats;
        this.getAllRepeatElementTags = allTags;
    }

    public void setSavedIndexes(Hashtable<String, Integer> indexes) {
        // A null table is replaced so parse can read and write it without checks.
        this.savedIndexes = indexes == null ? new Hashtable<String, Integer>() : indexes;
    }

    public Hashtable<String, Integer> getSavedIndexes() {
        return this.savedIndexes;
    }

    /** The mapped values found outside the rows, by name. */
    public Hashtable<String, Vector<String>> getStoredData() {
        return this.storedData;
    }

    public void setAcceptContentType(String value) {
        this.acceptContentType = value;
    }

    public void setIdentifyAggregates(boolean value) {
        this.identifyAggregates = value;
    }

    public void setQualifyColumns(String value) {
        this.qualifyColumns = value;
    }

    public void setFlattenRowLimit(int value) {
        this.flattenRowLimit = value;
    }

    public void setPushOuterValueRow(boolean value) {
        this.pushOuterValueRow = value;
    }

    public void setDataModel(String value) {
        this.dataModel = value;
    }

    public void setPostProcessing(boolean value) {
        this.postProcessing = value;
    }

    public void setPushKeyColumn(boolean value) {
        this.pushKeyColumn = value;
    }

    public void setKeyColumnName(String value) {
        this.keyColumnName = value;
    }

    public void setKeyColumnTableDelimiter(String value) {
        this.keyColumnTableDelimiter = value;
    }

    public void setParentTablePath(String value) {
        this.parentTablePath = value;
    }

    public void setUseVectorItems(boolean value) {
        this.useVectorItems = value;
    }

    public void setPushRepeatElementOrder(boolean value) {
        this.pushRepeatElementOrder = value;
    }

    public void setPushRowIfMissingSubRepeat(boolean value) {
        this.pushRowIfMissingSubRepeat = value;
    }

    public void setIndexParentNodes(boolean value) {
        this.indexParentNodes = value;
    }

    public void setSubRepeatElements(ArrayList paths) {
        this.subRepeatElements = paths;
    }

    /** Readies the parser for the next source. */
    public void prepare() {
        this.storedData = new Hashtable<String, Vector<String>>();
        this.stopped = false;
    }

    /** No more rows are read from the source being parsed. */
    public void stop() {
        this.stopped = true;
    }

    /** Parses the document of the URI into rows. */
    public void parse(String xml, String uri) throws AuthException {
        // prepare clears stopped, so a stop made before this call has no effect, and storedData
        // starts empty for each document.
        prepare();
        this.scopes.clear();
        this.rowState.setActive(false);
        String key = uri == null ? "" : uri;
        // Example: a saved count of 3 means the first three rows are counted but not delivered.
        int skip = this.savedIndexes.containsKey(key) ? this.savedIndexes.get(key) : 0;
        int read = 0;
        ArrayList<PropertyBag> page = new ArrayList<PropertyBag>();
        List<String> names = new ArrayList<String>();
        List<String> qnames = new ArrayList<String>();
        List<Integer> indexes = new ArrayList<Integer>();
        // counts holds one more map than the other stacks: entry 0 counts the root's names, and
        // each open element pushes a map for its children's names.
        List<Map<String, Integer>> counts = new ArrayList<Map<String, Integer>>();
        List<StringBuilder> texts = new ArrayList<StringBuilder>();
        List<Boolean> hasChildren = new ArrayList<Boolean>();
        // Each capture is {builder, depth of the aggregate element, column name}; every open
        // capture receives all markup and text until its element closes.
        List<Object[]> captures = new ArrayList<Object[]>();
        counts.add(new HashMap<String, Integer>());
        ResultRow row = null;
        int rowDepth = -1;
        try {
            XMLInputFactory f = XMLInputFactory.newFactory();
            f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            // Coalescing reports adjacent text and CDATA as one event, so text arrives in fewer
            // pieces.
            f.setProperty(XMLInputFactory.IS_COALESCING, true);
            XMLStreamReader reader = f.createXMLStreamReader(new StringReader(xml));
            // Ends at document end or after stop; the final flush below is then skipped.
            while (reader.hasNext() && !this.stopped) {
                int event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    String name = reader.getLocalName();
                    // The prefixed name is kept for output and closing tags, while path matching
                    // uses the local name.
                    String qname = StringUtils.isEmpty(reader.getPrefix()) ? name : reader.getPrefix() + ":" + name;
                    if (!hasChildren.isEmpty()) {
                        // The parent now has a child element, so it is no longer a leaf and its
                        // text is trimmed at its end.
                        hasChildren.set(hasChildren.size() - 1, true);
                    }
                    // merge returns the new count, a 1-based index among same-named siblings: the
                    // second b under one parent gets 2, which a step b[2] matches.
                    indexes.add(counts.get(counts.size() - 1).merge(name, 1, Integer::sum));
                    names.add(name);
                    qnames.add(qname);
                    counts.add(new HashMap<String, Integer>());
                    texts.add(new StringBuilder());
                    hasChildren.add(false);
                    this.scopes.push();
                    StringBuilder tag = new StringBuilder("<").append(qname);
                    for (int i = 0; i < reader.getNamespaceCount(); i++) {
                        tag.append(StringUtils.isEmpty(reader.getNamespacePrefix(i)) ? " xmlns" : " xmlns:" + reader.getNamespacePrefix(i))
                                .append("=\"").append(escape(reader.getNamespaceURI(i))).append('"');
                    }
                    for (int i = 0; i < reader.getAttributeCount(); i++) {
                        String p = reader.getAttributePrefix(i);
                        tag.append(' ').append(StringUtils.isEmpty(p) ? "" : p + ":").append(reader.getAttributeLocalName(i))
                                .append("=\"").append(escape(reader.getAttributeValue(i))).append('"');
                    }
                    tag.append('>');
                    // Appended to the captures already open before this element's own capture is
                    // added, which instead starts from a copy of the tag.
                    for (Object[] c : captures) {
                        ((StringBuilder) c[0]).append(tag);
                    }
                    // Only the outermost matching repeat element starts a row; rowDepth records
                    // its depth, used to end the row and to cut generated names.
                    if (!this.rowState.isActive() && find(this.repeatElements, names, indexes, null)) {
                        row = new ResultRow();
                        rowDepth = names.size();
                        this.rowState.setActive(true);
                    }
                    String aggregate = lookup(this.aggregates, names, indexes, null);
                    if (aggregate != null) {
                        captures.add(new Object[] { new StringBuilder(tag), names.size(), aggregate });
                    }
                    // Runs after the row may have started, so a repeat element's own attributes go
                    // into its row; outside a row they are stored.
                    for (int i = 0; i < reader.getAttributeCount(); i++) {
                        String attr = reader.getAttributeLocalName(i);
                        String value = reader.getAttributeValue(i);
                        // Order of precedence: element map, then array mappings, then a generated
                        // name when a row is open and all tags or push attributes is set.
                        String mapped = lookup(this.elementMap, names, indexes, attr);
                        if (mapped != null) {
                            value(row, mapped, value, false);
                        } else if ((mapped = lookup(this.elementArrayMappings, names, indexes, attr)) != null) {
                            value(row, mapped, value, true);
                        } else if (row != null && (this.getAllRepeatElementTags || this.pushAttributes)) {
                            value(row, generatedName(qnames, rowDepth, attr), value, false);
                        }
                    }
                } else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA
                        || event == XMLStreamConstants.SPACE) {
                    // Text goes only to the innermost open element, so each buffer holds direct
                    // text, not its descendants' text.
                    if (!texts.isEmpty()) {
                        texts.get(texts.size() - 1).append(reader.getText());
                    }
                    for (Object[] c : captures) {
                        ((StringBuilder) c[0]).append(escape(reader.getText()));
                    }
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    int depth = names.size();
                    for (Object[] c : captures) {
                        ((StringBuilder) c[0]).append("</").append(qnames.get(depth - 1)).append('>');
                    }
                    // A leaf keeps its text as given and a parent's direct text is trimmed; an
                    // empty leaf gives null, which value ignores, unless self-closing tags count
                    // as empty, then "".
                    boolean leaf = !hasChildren.get(depth - 1);
                    String text = leaf ? texts.get(depth - 1).toString() : texts.get(depth - 1).toString().trim();
                    if (leaf && text.isEmpty()) {
                        text = this.selfClosingTagsAsEmpty ? "" : null;
                    }
                    // Before the row's scope is popped, each mapped name the row still lacks takes
                    // the entry the scope stack finds under that name.
                    if (row != null && depth == rowDepth) {
                        // The row's own scope still holds the values its element gave.
                        for (Object n : this.elementMap.values()) {
                            ResultEntry entry = this.scopes.findByName((String) n);
                            if (entry != null && row.getCount(entry.getName()) == 0) {
                                row.setNamed(entry.getName(), entry.getValue());
                            }
                        }
                    }
                    // The pop comes before this element's own values are passed on, so a value
                    // stored outside a row lands in the parent's scope and stays visible to later
                    // sibling rows.
                    this.scopes.pop();
                    // Walked backwards so removing an entry does not shift the ones still to
                    // visit.
                    for (int i = captures.size() - 1; i >= 0; i--) {
                        Object[] c = captures.get(i);
                        if ((Integer) c[1] == depth) {
                            captures.remove(i);
                            String xmlValue = ((StringBuilder) c[0]).toString();
                            // With TEXT the value is the element's direct text, trimmed; otherwise
                            // the captured markup. each=true keeps DELIMITED mode from joining
                            // aggregates.
                            value(row, (String) c[2], "TEXT".equalsIgnoreCase(this.aggregateFormat)
                                    ? texts.get(depth - 1).toString().trim() : xmlValue, true);
                        }
                    }
                    String mapped = lookup(this.elementMap, names, indexes, null);
                    String delimited = lookup(this.delimitedFields, names, indexes, null);
                    // A delimited path wins over the element map; split keeps empty parts, so with
                    // "," the text "a,,b" gives "a", "" and "b".
                    if (delimited != null && text != null) {
                        for (String part : text.split(java.util.regex.Pattern.quote(this.fieldDelimiter), -1)) {
                            value(row, delimited, part, true);
                        }
                    } else if (mapped != null) {
                        value(row, mapped, text, false);
                    } else if ((mapped = lookup(this.elementArrayMappings, names, indexes, null)) != null) {
                        value(row, mapped, text, true);
                    } else if (row != null && depth > rowDepth && leaf && this.getAllRepeatElementTags
                            && lookup(this.aggregates, names, indexes, null) == null) {
                        // Unmapped leaves below the row element become generated columns, except
                        // an element whose own path is an aggregate.
                        value(row, generatedName(qnames, rowDepth, null), text, false);
                    }
                    if (row != null && depth == rowDepth) {
                        // Every finished row counts toward read, delivered or not. Example: skip 2
                        // and four rows deliver only the third and fourth.
                        read++;
                        if (read > skip) {
                            deliver(row, page);
                        }
                        // Clearing these lets the next matching repeat element start a new row.
                        row = null;
                        rowDepth = -1;
                        this.rowState.setActive(false);
                    }
                    // Pops the per-element stacks; counts.remove(depth) drops this element's
                    // children's counter, which sits one position past its other entries.
                    names.remove(depth - 1);
                    qnames.remove(depth - 1);
                    indexes.remove(depth - 1);
                    counts.remove(depth);
                    texts.remove(depth - 1);
                    hasChildren.remove(depth - 1);
                }
            }
            reader.close();
        } catch (XMLStreamException e) {
            // Rows still in the pending page are not sent and savedIndexes is not updated.
            throw new StreamReaderBase.LoadException(ErrorFactory.create(ErrorCategory.DATA_SOURCE,
                    "The XML document is not valid: {0}", e.getMessage()));
        }
        if (!this.stopped && this.rowHandler != null && !page.isEmpty()) {
            this.rowHandler.onRows(page);
        }
        // Stores the rows read in this document, skipped ones included, so the next parse of the
        // URI starts delivering after them.
        this.savedIndexes.put(key, read);
    }

    private void deliver(ResultRow row, ArrayList<PropertyBag> page) throws AuthException {
        // A row handler takes precedence; a full page is sent as a copy because the page list is
        // cleared and reused. With neither handler set, nothing receives the row.
        if (this.rowHandler != null) {
            page.add(row);
            if (page.size() >= this.pageSize) {
                this.rowHandler.onRows(new ArrayList<PropertyBag>(page));
                page.clear();
            }
        } else if (this.handler != null) {
            // Each row is copied into the request's input item and handed to the handler at once.
            this.request.getInputItem().copyFrom(row);
            this.handler.onRow(this.request);
        }
    }

    /** Gives the row (or, outside a row, the document) the value of the column. */
    private void value(ResultRow row, String name, String value, boolean each) throws AuthException {
        if (value == null) {
            return;
        }
        // Outside a row the value is appended to storedData and placed in the top scope, where
        // rows ending within that scope can take it.
        if (row == null) {
            Vector<String> values = this.storedData.get(name);
            if (values == null) {
                this.storedData.put(name, values = new Vector<String>());
            }
            values.add(value);
            this.scopes.add(new ResultEntry(name, value));
        } else if (!each && this.collectionMode == CollectionModes.DELIMITED && row.getCount(name) > 0) {
            row.setValue(name, row.getString(name) + this.valueDelimiter + value);
        } else {
            row.setNamed(name, value);
        }
    }

    /** The name of an unmapped value: its path below the row element, less the dropped prefix. */
    private String generatedName(List<String> qnames, int rowDepth, String attr) {
        List<String> steps = new ArrayList<String>();
        // Starts at index rowDepth, the first step below the row element; prefixes are dropped
        // unless outputPrefix is set.
        for (int i = rowDepth; i < qnames.size(); i++) {
            String q = qnames.get(i);
            steps.add(this.outputPrefix || q.indexOf(':') < 0 ? q : q.substring(q.indexOf(':') + 1));
        }
        if (attr != null) {
            steps.add(attr);
        }
        // The last step is always kept and a negative count drops nothing. Example: row
        // /orders/order, leaf ship/a:city, drop 1, delimiter '.' gives "city"; drop 0 gives
        // "ship.city".
        int drop = Math.min(this.dropPrefixCount, steps.size() - 1);
        return this.pushPrefix + String.join(String.valueOf(this.pathDelimiter), steps.subList(Math.max(drop, 0), steps.size()));
    }

    private static boolean find(List paths, List<String> names, List<Integer> indexes, String attr) {
        for (Object p : paths) {
            if (matches((String) p, names, indexes, attr)) {
                return true;
            }
        }
        return false;
    }

    private static String lookup(Hashtable map, List<String> names, List<Integer> indexes, String attr) {
        if (map == null) {
            return null;
        }
        for (Object e : map.entrySet()) {
            Map.Entry entry = (Map.Entry) e;
            if (matches((String) entry.getKey(), names, indexes, attr)) {
                return (String) entry.getValue();
            }
        }
        return null;
    }

    /** Whether the absolute path ("/a/b[2]/c", "/a/b/@id" or "/a/b@id", "*" for any name) names this element or attribute. */
    static boolean matches(String path, List<String> names, List<Integer> indexes, String attr) {
        if (path == null) {
            return false;
        }
        // Empty steps from a leading or doubled slash are skipped, so "a/b" and "/a/b" match
        // alike.
        List<String> steps = new ArrayList<String>();
        for (String s : path.split("/")) {
            // "a/b@id" names the attribute as "a/b/@id" does.
            int at = s.indexOf('@');
            if (at > 0) {
                steps.add(s.substring(0, at));
                s = s.substring(at);
            }
            if (!s.isEmpty()) {
                steps.add(s);
            }
        }
        // One step per open element, plus one for an attribute; "/a/b" never matches b's child c.
        if (steps.size() != names.size() + (attr == null ? 0 : 1)) {
            return false;
        }
        // The attribute step is compared whole, so no prefix is removed from it.
        if (attr != null && !steps.get(steps.size() - 1).equals("@" + attr)) {
            return false;
        }
        for (int i = 0; i < names.size(); i++) {
            String step = steps.get(i);
            int open = step.indexOf('[');
            String name = open < 0 ? step : step.substring(0, open);
            // With no colon, indexOf gives -1 and the whole name is kept.
            name = name.substring(name.indexOf(':') + 1);
            if (!name.equals("*") && !name.equals(names.get(i))) {
                return false;
            }
            // A non-numeric bracket becomes -1 and never matches, since indexes start at 1.
            // Example: "/a/b[2]/c" matches a, b, c with indexes 1, 2, 1.
            if (open >= 0 && step.indexOf(']') > open
                    && StringUtils.toInt(step.substring(open + 1, step.indexOf(']')), -1) != indexes.get(i)) {
                return false;
            }
        }
        return true;
    }

    private static String escape(String s) {
        // & is replaced first so the entities added after it are not escaped again: "a<b&c"
        // becomes "a&lt;b&amp;c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
