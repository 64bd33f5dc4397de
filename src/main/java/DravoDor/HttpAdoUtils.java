/*
 * Helpers for HTTP-backed queries. One group applies a SELECT statement's filter to the connection
 * properties through QueryFilter. The other edits the JSON request body kept in the "data"
 * property. For a body edit, the body is parsed into a JsonDocument and target paths are
 * normalized under "/json". If part of a target's path already exists, the document is walked
 * recursively: each node off the targets' paths becomes a key/value/type triple, and JsonWriter
 * rebuilds the body from those plus the new values. Otherwise the new entries are written alone
 * and spliced into the body text.
 */
package DravoDor;

import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpAdoUtils {
    
    public static void applySelectFilter(NodeWrapper qn, ColumnCollection columns, PropertyBag connInfo) throws AdoException {
        
        applySelectFilterWithPaths(qn, columns, connInfo, null);
    }
    
    public static void applySelectFilterWithPaths(NodeWrapper qn, ColumnCollection columns, PropertyBag connInfo, List<String> paths) throws AdoException {
        
        // Missing inputs or a non-SELECT command return silently, so the caller cannot tell a
        // skipped filter from an applied one.
        if (qn == null || columns == null || connInfo == null || qn.getCommandType() != CommandType.SELECT)
            return;

        // When SuppressFilter is off, params and headers are written before the URI is expanded;
        // when it is on, only the URI expansion runs. Both branches call reset afterwards.
        boolean filterOff = StringUtils.toBoolean(connInfo.getString("SuppressFilter"), false);
        if (! filterOff) {
            // The statement must be a SelectStatement, otherwise the cast throws.
            SelectStatement paging = (SelectStatement)qn.getStatement();
            QueryFilter uriExpander = new QueryFilter(paging, columns, CommandType.SELECT, connInfo);

            uriExpander.writeParams(connInfo); 
            uriExpander.writeHeaders(connInfo);
            // A null paths list expands the single URI; otherwise each given path is expanded.
            if (paths == null)
                uriExpander.expandUri(connInfo, columns);
            else
                uriExpander.expandUris(paths, connInfo, columns);

            uriExpander.reset();
        } else {
            SelectStatement paging = (SelectStatement)qn.getStatement();
            QueryFilter uriExpander = new QueryFilter(paging, columns, CommandType.SELECT, connInfo);
            if (paths == null)
                uriExpander.expandUri(connInfo, columns);
            else
                uriExpander.expandUris(paths, connInfo, columns);
            uriExpander.reset();
        }

    }

    public static void applyQueryFilter(Request request, ColumnCollection columns, PropertyBag connInfo) throws AdoException {

        // Only a null request throws. A missing or wrong-typed "query" attribute, or any failure
        // while filtering, is swallowed by the catch below.
        if (request == null)
            throw new AdoException("HttpAdoUtils", "RSBContext does not contain the SQl statement");

        try {
            NodeWrapper qn = (NodeWrapper) request.getAttribute("query");
            applySelectFilter(qn, columns, connInfo);
        } catch (Exception ex) {}
    }
    
    // merges the members of a JSON object into the existing JSON body
    private static String appendJsonEntry(String byodData, String xpathValue) {
        
        // Both arguments must be JSON objects: {"a":1} with {"b":2} gives {"a":1,"b":2}. An empty
        // body or an empty object returns the new entry as is.
        if (byodData.equals("") || byodData.replaceAll("\\s", "").equals("{}"))
            return xpathValue;
        
        // Cuts the body at its last closing brace, so any text after that brace is lost. The new
        // entry's opening brace is dropped so its members join the old ones.
        byodData = byodData.substring(0, byodData.lastIndexOf("}")).trim() +
            "," + xpathValue.substring(1);

        return byodData;        
    }
    
    // Maps a JsonDocument node type to the matching JsonWriter value type

    private static int mapDataType(int nodeType) {
        
        int type = NodeType.RAW;
        // Node types 0 and 1, which collectJsonPaths treats as object and array, map to RAW
        // together with type 6. Any type outside 0 to 6 keeps the RAW default.
        switch (nodeType) {

            case 0:
            case 1:
            case 6:
                type = NodeType.RAW;
                break;

            case 2:
                type = NodeType.STRING;
                break;

            case 3:
                type = NodeType.NUMBER;
                break;

            case 4:
                type = NodeType.BOOLEAN;
                break;

            case 5:
                type = NodeType.NULL;
                break;
        }
        
        
        return type;
    }
    
    // turns one-based "/[n]" index steps into zero-based "[n-1]"
    private static String toZeroBasedIndexes(String word) {

        String pattern = "(/\\[[0-9]+\\])";
        String sub = "[%1$d]";
        String text = word.toString();
        
        // Example: "/json/songs/[5]/title" matches "/[5]", 5-1 gives 4, and the result is
        // "/json/songs[4]/title". The slash before the bracket is removed along with the
        // renumbering.
        Pattern next = Pattern.compile(pattern);
        Matcher matched = next.matcher(text);
        while (matched.find()) {

            word = matched.group(1);
            try {
                // The matcher scans the original word while text is rewritten. A failed number
                // conversion leaves that step unchanged.
                text = StringUtils.replace(text, word, 
                    String.format(sub, StringUtils.toInt(word.substring(2, word.length()-1), 0)-1));
            } catch (AdoException ex) {}
        }


        return text;
    }

    /**
     * Walks the document from xpath. A node that lies on the way to any target is descended into,
     * and every other node reached is emitted whole as a key, its value text and a mapped type. A
     * leaf that is itself a target emits nothing, which leaves its value to the caller. An object
     * target emits only its children.
     */
    private static void collectJsonPaths(JsonDocument json, String xpath, 
                                        Vector<String> keys, Vector<String> values, Vector<Integer> types,
                                        Vector<String> targetPaths) {

        json.setPath(xpath);
        int childType = json.getNodeType();
        boolean inPath = false;
       
                
        // A node is on the way to a target it equals or holds ("/json/a" to "/json/a/b" or
        // "/json/a[0]"), not to a sibling whose name it begins ("/json/ab").
        for (String path: targetPaths) {
            if (path.equals(xpath) || path.startsWith(xpath + "/") || path.startsWith(xpath + "[")) {
                inPath = true;
                break;
            }
        }
        
        if (inPath) {
            if (childType == 1) {
                // Array children are visited as one-based "/[n]" steps such as "/json/songs/[1]";
                // toZeroBasedIndexes turns these into zero-based keys when they are emitted.
                String pattern = "%1$s/[%2$d]";
                
                for (int i = 0, length = json.getChildCount(); i < length; ++i) {
                    // setPath is reset before each child because the recursive call moves the
                    // document's current position.
                    json.setPath(xpath);
                    collectJsonPaths(json, String.format(pattern, xpath, i+1), keys, values, types, targetPaths);
                }
            } else if (childType == 0) {
                String pattern = "%1$s/%2$s";
                
                // This would list the children of this parent.
                for (int i = 0, length = json.getChildCount(); i < length; ++i) {
                    json.setPath(xpath);
                    collectJsonPaths(json, String.format(pattern, xpath, json.getChildName(i)), keys, values, types, targetPaths);
                }
            }
        } else {
            
            keys.add(toZeroBasedIndexes(xpath));
            
            if (childType == 0) {
                // Container values are cut from their first opening brace or bracket, which drops
                // anything getSubtree puts before it.
                String jsonValue = json.getSubtree();
                values.add(jsonValue.substring(jsonValue.indexOf("{")));                    
            } else if (childType == 1) {
                String jsonValue = json.getSubtree();
                values.add(jsonValue.substring(jsonValue.indexOf("[")));                    
            } else {      
                values.add(json.getValue());
                
            }
            
            types.add(HttpAdoUtils.mapDataType(childType));
            
        }

    }
    
    /**
     * Single-target form of collectJsonPaths, with the same walk and the same output.
     */
    private static void collectJsonPath(JsonDocument json, String xpath, 
                                        Vector<String> keys, Vector<String> values, Vector<Integer> types,
                                        String targetPath) {

        json.setPath(xpath);
        int childType = json.getNodeType();

        // ie: compare xpath '/json' with 'targetPath' of '/json/songs/[5]'
        if (targetPath.equals(xpath) || targetPath.startsWith(xpath + "/") || targetPath.startsWith(xpath + "[")) {
            if (childType == 1) {
                // Array children are visited as one-based "/[n]" steps appended to xpath, as in
                // collectJsonPaths.
                String pattern = "/[%1$d]";
                
                for (int i = 0, length = json.getChildCount(); i < length; ++i) {
                    json.setPath(xpath);
                    collectJsonPath(json, xpath + String.format(pattern, i+1), keys, values, types, targetPath);
                }
            } else if (childType == 0) {
                String pattern = "/%1$s";
                
                // This would list the children of this parent.
                for (int i = 0, length = json.getChildCount(); i < length; ++i) {
                    json.setPath(xpath);
                    collectJsonPath(json, xpath + String.format(pattern, json.getChildName(i)), keys, values, types, targetPath);
                }
            }
        } else {
            
            keys.add(toZeroBasedIndexes(xpath));
            
            if (childType == 0) {
                String jsonValue = json.getSubtree();
                values.add(jsonValue.substring(jsonValue.indexOf("{")));                    
            } else if (childType == 1) {
                String jsonValue = json.getSubtree();
                values.add(jsonValue.substring(jsonValue.indexOf("[")));                    
            } else {      
                values.add(json.getValue());
                
            }
            
            types.add(HttpAdoUtils.mapDataType(childType));
            
        }

    }
    
    
    private static String buildJsonBody(JsonDocument json, Vector<String> keys, Vector<String> values, Vector<Integer> types) {


        // keys is cloned because the walk appends to keys. The clone keeps the target list fixed
        // while the vectors grow. The caller's targets stay first in keys, values and types, ahead
        // of the walked nodes.
        collectJsonPaths(json, "/json", keys, values, types, (Vector<String>) keys.clone());        
        
        return (new JsonWriter(keys, values, types, false)).toString();       
        
    }
    
    private static String buildJsonBodyWithValue(JsonDocument json, String xpath, String value, int type) {
        
        Vector<String> paths = new Vector<String>();
        Vector<String> values = new Vector<String>();
        Vector<Integer> types = new Vector<Integer>();
              
        // The walk fills the vectors with the existing nodes, and the new target and its value are
        // appended after them.
        collectJsonPath(json, "/json", paths, values, types, xpath);
        
        paths.add(xpath);
        values.add(value);
        types.add(type);
        
        return (new JsonWriter(paths, values, types, false)).toString();       
    }

    public static void modifyJsonBody(PropertyBag reqConnInfo, 
            String xpath, String value, int type) throws AdoException {

        
        String byodData;
        // A missing "data" property, or one that fails to read, is treated as an empty body.
        try {
            byodData = StringUtils.defaultIfNull(reqConnInfo.getString("data"), "");
        } catch (Exception e) {
            byodData = "";
        }

        // Only content types ending in "json" are edited; any other type throws once the body has
        // been read.
        if (StringUtils.endsWith(reqConnInfo.getString("ContentType"), "json", false)) {

            if (!byodData.equals("")) {
                    
                JsonDocument json = new JsonDocument();
                json.config("StringProcessingOptions=3");
                json.setInput(byodData);
                json.parse();
               
                // "/songs" (or "songs") becomes "/json/songs"; paths already under /json are kept.
                String newPath = (xpath + "/").startsWith("/json/") ? xpath : "/json" + (xpath.startsWith("/") ? "" : "/") + xpath;
                
                // Checks ancestors from the full path upward, one segment at a time: "/json/a/b"
                // is tested, then "/json/a", and the loop stops before "/json" itself.
                String testPath = newPath;
                if (testPath.endsWith("/"))
                    testPath = testPath.substring(0, testPath.length()-1); 

                boolean validPath = false;                
                // The root is never tested, so a path whose only existing ancestor is /json counts
                // as not found and goes to the append branch.
                while (! testPath.equals("/json")) {
                    if (json.pathExists(testPath)) {
                        validPath = true;
                        break;
                    }
                    testPath = testPath.substring(0, testPath.lastIndexOf("/"));
                }
                
                if (validPath) {
                    byodData = buildJsonBodyWithValue(json, newPath, value, type);
                } else {
                    byodData = appendJsonEntry(byodData, 
                            (new JsonWriter(newPath, value, type, false).toString()));
                }
            } else {
                // With an empty body, the caller's xpath is written as given rather than newPath.
                byodData = new JsonWriter(xpath, value, type, false).toString();
            }

            reqConnInfo.setValue("data", byodData);
        } else
            throw new AdoException("httpadoUtils", "ModifyBody only supported for json right now");

    }
    
    public static void modifyJsonBodyValues(PropertyBag reqConnInfo, 
            Vector<String> xpaths, Vector<String> values, Vector<Integer> types) throws AdoException {
        
        // All three vectors must have the same length, and this is checked before the body is
        // read.
        if (xpaths.size() != values.size()) 
            throw new AdoException("HttpadoUtils", 
                "xpaths and values must be vectors of the same length");

        if (xpaths.size() != types.size()) 
            throw new AdoException("HttpadoUtils", 
                "xpaths and types must be vectors of the same length");

        String byodData = null;

        try {
            byodData = reqConnInfo.getString("data");
        } catch (Exception e) {}

        // A null or blank body is treated as empty, so a fresh document is built from all the
        // entries.
        if (StringUtils.isBlank(byodData))
            byodData = "";
        
        if (StringUtils.endsWith(reqConnInfo.getString("ContentType"), "json", false)) {
            if (!byodData.equals("")) {
                    
                JsonDocument json = new JsonDocument();
                json.config("StringProcessingOptions=3");
                json.setInput(byodData);
                json.parse();
               
                boolean validPath = false;

                for (int i = 0; i < xpaths.size(); ++i) {
                    
                    String newPath = xpaths.get(i);
                    if (!(newPath + "/").startsWith("/json/")) {
                        newPath = "/json" + (newPath.startsWith("/") ? "" : "/") + newPath;
                        // The caller's xpaths vector is rewritten in place with the normalized
                        // paths.
                        xpaths.setElementAt(newPath, i);
                    }

                    String testPath = newPath;
                
                    if (testPath.endsWith("/"))
                        testPath = testPath.substring(0, testPath.length()-1); 

                    while (!validPath && ! testPath.equals("/json")) {
                        if (json.pathExists(testPath)) {
                            validPath = true;
                            break;
                        }
                        testPath = testPath.substring(0, testPath.lastIndexOf("/"));
                    }

                    // One existing path is enough to rebuild the whole body from all xpaths; the
                    // loop goes on only to normalize the rest.
                }

                if (validPath) {
                    byodData = buildJsonBody(json, xpaths, values, types);
                } else {
                    byodData = appendJsonEntry(byodData, 
                            (new JsonWriter(xpaths, values, types, false).toString()));
                }
            } else {
                // Here xpaths are used as given, because normalization runs only when a body
                // exists.
                byodData = new JsonWriter(xpaths, values, types, false).toString();
            }

            reqConnInfo.setValue("data", byodData);
        } else
            throw new AdoException("httpadoUtils", "ModifyBody only supported for json right now");

    }
}
