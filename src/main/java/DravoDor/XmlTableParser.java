package DravoDor;

import java.io.StringReader;
import java.util.Hashtable;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The XMLTABLE parser (the JDK's DOM and XPath): each node at the rows path is a row; the nodes at
 * the column name path within it name its columns and those at the column value path give their
 * values, paired in order. A name is given the alias the row column map holds for a path ending
 * in it. The values at the element map's paths are given to every row under their mapped names.
 * With strict rows, a row whose names and values do not pair up is an error.
 */
public class XmlTableParser {
    private final Request request;
    private ProcessorHandler handler;
    private Hashtable elementMap = new Hashtable();
    private Hashtable rowColumnMap = new Hashtable();
    private String rowsPath;
    private String columnNamePath;
    private String columnValuePath;
    private int collectionMode = CollectionModes.DELIMITED;
    private boolean strictRows;
    // Options the parser is given but reads no further.
    private String qualifyColumns;
    private int dropPrefixCount;
    private int flattenRowLimit;

    public XmlTableParser(Request request) {
        this.request = request;
    }

    public void setHandler(ProcessorHandler handler) {
        this.handler = handler;
    }

    public void setElementMap(Hashtable map) {
        this.elementMap = map;
    }

    public void setRowColumnMap(Hashtable map) {
        this.rowColumnMap = map;
    }

    public void setRowsPath(String path) {
        this.rowsPath = path;
    }

    public void setColumnNamePath(String path) {
        this.columnNamePath = path;
    }

    public void setColumnValuePath(String path) {
        this.columnValuePath = path;
    }

    public void setCollectionMode(int mode) {
        this.collectionMode = mode;
    }

    public void setStrictRows(boolean strict) {
        this.strictRows = strict;
    }

    public void setQualifyColumns(String value) {
        this.qualifyColumns = value;
    }

    public void setDropPrefixCount(int value) {
        this.dropPrefixCount = value;
    }

    public void setFlattenRowLimit(int value) {
        this.flattenRowLimit = value;
    }

    /** Checks the paths: rows, names and values are each required. */
    public void prepare() throws AuthException {
        if (StringUtils.isEmpty(this.rowsPath) || StringUtils.isEmpty(this.columnNamePath) || StringUtils.isEmpty(this.columnValuePath)) {
            throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "The rowspath, columnnamepath and columnvaluepath are required for XMLTABLE.");
        }
    }

    public void parse(String xml) throws AuthException {
        Document doc;
        XPath xpath = XPathFactory.newInstance().newXPath();
        NodeList rows;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
            rows = (NodeList) xpath.evaluate(this.rowsPath, doc, XPathConstants.NODESET);
        } catch (Exception e) {
            throw new StreamReaderBase.LoadException(ErrorFactory.create(ErrorCategory.DATA_SOURCE,
                    "The XML document is not valid: {0}", e.getMessage()));
        }
        for (int i = 0; i < rows.getLength(); i++) {
            ResultRow row = new ResultRow();
            try {
                NodeList names = (NodeList) xpath.evaluate(relative(this.columnNamePath), rows.item(i), XPathConstants.NODESET);
                NodeList values = (NodeList) xpath.evaluate(relative(this.columnValuePath), rows.item(i), XPathConstants.NODESET);
                if (this.strictRows && names.getLength() != values.getLength()) {
                    throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "Row {0} has {1} column names and {2} values.",
                            i + 1, names.getLength(), values.getLength());
                }
                for (int j = 0; j < Math.min(names.getLength(), values.getLength()); j++) {
                    add(row, alias(names.item(j).getTextContent().trim()), values.item(j).getTextContent());
                }
                for (Object e : this.elementMap.entrySet()) {
                    Map.Entry entry = (Map.Entry) e;
                    Node n = (Node) xpath.evaluate((String) entry.getKey(), doc, XPathConstants.NODE);
                    if (n != null && row.getCount((String) entry.getValue()) == 0) {
                        row.setValue((String) entry.getValue(), n.getTextContent());
                    }
                }
            } catch (javax.xml.xpath.XPathExpressionException e) {
                throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "Invalid XPath: {0}", e.getMessage());
            }
            this.request.getInputItem().copyFrom(row);
            this.handler.onRow(this.request);
        }
    }

    private void add(ResultRow row, String name, String value) throws AuthException {
        if (this.collectionMode == CollectionModes.DELIMITED && row.getCount(name) > 0) {
            row.setValue(name, row.getString(name) + "," + value);
        } else {
            row.setNamed(name, value);
        }
    }

    /** A path below the rows path, relative to the row. */
    private String relative(String path) {
        String rows = this.rowsPath.endsWith("/") ? this.rowsPath : this.rowsPath + "/";
        return path.startsWith(rows) ? path.substring(rows.length()) : path;
    }

    private String alias(String name) {
        for (Object e : this.rowColumnMap.entrySet()) {
            Map.Entry entry = (Map.Entry) e;
            String path = (String) entry.getKey();
            if (path.equalsIgnoreCase(name) || path.toLowerCase().endsWith("/" + name.toLowerCase())) {
                return (String) entry.getValue();
            }
        }
        return name;
    }
}
