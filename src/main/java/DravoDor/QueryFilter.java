/*
 * Turns the WHERE clause of a parsed select, plus column defaults, into the parts of an HTTP
 * request: query parameters, URI placeholder values and header values. The constructor walks the
 * condition tree with processCondition and sends each column comparison through addMapping.
 * addMapping asks a shared MappingBuilder for target names and sorts the values into the
 * paramPairs list or the placeholder and header maps. The constructor then adds defaults and
 * pseudo column values. Callers copy the collected values out with writeParams, writeHeaders and
 * expandUri or expandUris, and reset empties them.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class QueryFilter {

    /**
     * Columns that comparisons and placeholders are resolved against, read by processCondition for
     * the life of the filter.
     */
    private ColumnFilterList criteria;

    private CommandType commandType;
    private QueryStatement statement;
    private PropertyBag requestParams;
    /**
     * Query parameters in the order they were added; duplicates are kept, while a later put into
     * the maps below replaces an earlier value for the same key.
     */
    private List<ParamPair> paramPairs = new ArrayList<ParamPair>();
    /**
     * Keyed by the braced name, for example "{id}", the same form expandUri looks up.
     */
    private HashMap<String, String> placeholderValues;
    /**
     * Keyed by the header name with the "header-" prefix removed.
     */
    private HashMap<String, String> headerValues;
    /**
     * Keyed by normalized column name; WHERE values are recorded first and defaults never
     * overwrite them.
     */
    private HashMap<String, String> pseudoColumns;
    /**
     * Null until the first mapping, then created around that column and extended with each later
     * one.
     */
    private MappingBuilder mappingBuilder;

    public QueryFilter(QueryStatement statement, ColumnFilterList criteria, CommandType commandType,
                                  PropertyBag request) throws AdoException {
        this.statement = statement;
        this.commandType = commandType;
        this.criteria = criteria;
        this.requestParams = request;

        // A non-select statement gives a null condition, which matches no branch in
        // processCondition and counts as supported. On false, only the query parameters are
        // discarded; placeholder and header values already collected remain.
        if (!processCondition(statement instanceof SelectStatement ? ((SelectStatement) statement).getWhere() : null)) {
            paramPairs.clear();
        }

        // Defaults run after the clear, so default-based parameters survive a rejected condition.
        // They also run after the WHERE pass, so pseudo column values from the WHERE clause take
        // precedence.
        collectDefaults(request, criteria);
        applyPseudoColumns(request);
        HttpAdoBinder.bind(request, criteria, statement);
    }

    /**
     * Clears every collected value; the stored statement, criteria and request are kept.
     */
    public void reset() {
        paramPairs.clear();

        if (mappingBuilder != null)
            mappingBuilder.clear();

        if (placeholderValues != null)
            placeholderValues.clear();

        if (headerValues != null)
            headerValues.clear();

        if (pseudoColumns != null)
            pseudoColumns.clear();
    }

    /**
     * Returns null both when no map exists and when the braced name has no entry.
     */
    public String getPlaceholderValue(String name) {
        String value = null;

        if (placeholderValues != null && placeholderValues.containsKey(name))
            value = placeholderValues.get(name);

        return value;
    }

    /**
     * For a column with a non-empty "info:default" and an "other:filter" mapping, the default is
     * sent when the request has no value for the column. A request value equal to the default is
     * mapped with duplicate prevention, and a different one adds nothing here.
     */
    private void collectDefaults(PropertyBag request, ColumnFilterList criteria) throws AdoException {
        for (Column column : criteria.toArray()) {
            if (column != null) {
                String values = column.getProperty("info:default");

                if (!StringUtils.isNullOrEmpty(values)) {
                    if (!StringUtils.isNullOrEmpty(column.getProperty("other:filter"))) {
                        String current = request.getString(column.getName());

                        if (current == null)
                            addValue(column, "=", values);
                        else if (current.equals(values))
                            addMapping(column, "=", current, true);
                    }

                    if (StringUtils.toBoolean(column.getProperty("other:pseudocolumn"), false)) {
                        String name = StringUtils.normalizeName(column.getName());

                        if (pseudoColumns == null)
                            pseudoColumns = new HashMap<String, String>();

                        // A pseudo column already set by an "=" comparison in the WHERE clause
                        // keeps that value.
                        if (!pseudoColumns.containsKey(name))
                            pseudoColumns.put(name, values);
                    }
                }
            }
        }
    }

    /**
     * Writes one name and value pair per pseudo column under the "#" keys; HashMap iteration order
     * is unspecified.
     */
    private void applyPseudoColumns(PropertyBag request) throws AdoException {
        if (pseudoColumns != null) {
            for (String fieldName : pseudoColumns.keySet()) {
                request.setValue("reflectedelementname#", fieldName);
                request.setValue("reflectedelementvalue#", pseudoColumns.get(fieldName));
            }
        }
    }

    /**
     * Example: ["a","b","c"] with ";" gives "a;b;c"; an empty list gives "".
     */
    private String join(List<String> list, String delimiter) {
        int i = 0;
        StringBuilder sb = new StringBuilder();

        for (String val : list) {
            if (i == 0)
                sb.append(val);
            else {
                sb.append(delimiter);
                sb.append(val);
            }

            i++;
        }

        return sb.toString();
    }

    /**
     * Only "=" comparisons on columns whose "other:pseudocolumn" is true are recorded, and a later
     * one for the same name replaces the earlier one. Exceptions are swallowed, so the caller
     * still adds the comparison.
     */
    private void recordPseudoColumn(Column col, OperandInfo opInfo, BinaryExpression comparison) {
        try {
            if (col != null) {
                if (StringUtils.toBoolean(col.getProperty("other:pseudocolumn"), false) && comparison.getOperatorText().equals("="))
                {
                    String name = StringUtils.normalizeName(col.getName());

                    if (pseudoColumns == null)
                        pseudoColumns = new HashMap<String, String>();

                    pseudoColumns.put(name, opInfo.getValueString());
                }
            }
        } catch (Exception e) {
            // Ignored: a pseudo column that cannot be recorded is skipped
        }
    }

    /**
     * Returns the first column whose trimmed "other:filter" has the placeholder at its very end or
     * followed, ignoring spaces, by ":=". For element "id", "{id}" and "{id} := x" match but
     * "{id}x" does not, and only the first occurrence in each mapping is checked. Failing that, it
     * returns the element name if a column has it ignoring case, else throws.
     */
    private String findColumnForPlaceholder(ColumnFilterList criteria, String elementName) throws AdoException {
        boolean found = false;
        String placeholder = "{" + elementName + "}";
        int len = placeholder.length();

        for (Column column : criteria.toArray()) {
            String mapping = StringUtils.valueOrDefault(column.getProperty("other:filter"), "");

            if (!StringUtils.isNullOrEmpty(mapping)) {
                mapping = mapping.trim();

                if (mapping.contains(placeholder)) {
                    int index = mapping.indexOf(placeholder);

                    // The placeholder must end the mapping or be followed by ":="
                    if ((mapping.length() == (index + len))
                            || (mapping.substring(index + len).replace(" ", "").startsWith(":=")))
                        return column.getName();
                }
            }

            if (StringUtils.equalsIgnoreCase(elementName, column.getName()))
                found = true;
        }

        if (found)
            return elementName;
        else
            throw new AdoException("Httpadoutils", "No column mapping found for " + placeholder);
    }

    /**
     * Returns true when everything seen can be sent as ANDed comparisons. An OR, or an operator
     * outside isComparisonOperator, gives false. Unparsed comparisons, column-to-column
     * comparisons, NOT and other condition types add nothing but still return true.
     */
    private boolean processCondition(Condition condition) throws AdoException {
        // Starting true lets null and condition types not handled below count as supported.
        boolean isTop = true;

        if (condition instanceof ConditionExpression) {
            // Any logical operator other than And marks the whole condition unsupported, and its
            // operands are not visited.
            ConditionExpression and = (ConditionExpression) condition;

            // Both sides are visited, so a placeholder or header value on the right is kept even
            // when the left side returns false.
            if (and.getOperator().equals(LogicalOperator.And))
                isTop = processCondition(and.getLeft()) & processCondition(and.getRight());
            else
                isTop = false;
        } else if (condition instanceof NegatedExpression) {
            // Nothing under a NOT is sent: its comparisons hold negated, so the engine filters them.
        } else if (condition instanceof BinaryExpression) {
            BinaryExpression comparison = (BinaryExpression) condition;
            Operator op = comparison.getOperator();

            // The comparison adds nothing and also marks the condition unsupported.
            if (!isComparisonOperator(op))
                isTop = false;
            else {
                Column col = null;
                String val = null;
                boolean addSingle = false;

                OperandInfo lhsInfo = new OperandInfo();
                OperandInfo rhsInfo = new OperandInfo();

                // A comparison the parser cannot split adds nothing but leaves the condition
                // supported.
                if (!ConditionParser.parseOperands(comparison, lhsInfo, rhsInfo, criteria, op, ""))
                    isTop = true;
                else if (lhsInfo.type == ConditionParser.OperandType.COLUMN
                        || lhsInfo.type == ConditionParser.OperandType.PSEUDOCOLUMN) {
                    // A column compared with a column has no literal value to send.
                    if (rhsInfo.type == ConditionParser.OperandType.COLUMN
                            || rhsInfo.type == ConditionParser.OperandType.PSEUDOCOLUMN)
                        isTop = true;
                    else {
                        // Column on the left, value or list on the right: resolve the column,
                        // possibly record it as a pseudo column, then send the right side.
                        col = ConditionParser.findColumn(lhsInfo.value, criteria);
                        recordPseudoColumn(col, rhsInfo, comparison);
                        addSingle = true;

                        if (rhsInfo.type == ConditionParser.OperandType.LIST) {
                            // Without "inDelimiter" a list is joined with commas, so items a, b
                            // and c go out as the single value "a,b,c".
                            String localVal = StringUtils.valueOrDefault(col.getProperty("inDelimiter"), ",");

                            // "multi" sends each list item as its own value
                            if (localVal.equals("multi")) {
                                // With "multi", col IN (a, b) calls addValue twice with the same
                                // operator text, once per item.
                                String operatorStr = comparison.getOperatorText();
                                for (String item : rhsInfo.getValues())
                                    addValue(col, operatorStr, item);
                                addSingle = false;
                            } else
                                val = join(rhsInfo.getValues(), localVal);
                        } else
                            val = rhsInfo.value;
                    }
                } else if (rhsInfo.type == ConditionParser.OperandType.COLUMN
                        || rhsInfo.type == ConditionParser.OperandType.PSEUDOCOLUMN) {
                    if (lhsInfo.type == ConditionParser.OperandType.COLUMN
                            || lhsInfo.type == ConditionParser.OperandType.PSEUDOCOLUMN)
                        isTop = true;
                    else {
                        // Mirror case: value or list on the left and column on the right, handled
                        // the same way.
                        col = ConditionParser.findColumn(rhsInfo.value, criteria);
                        recordPseudoColumn(col, lhsInfo, comparison);
                        addSingle = true;

                        if (lhsInfo.type == ConditionParser.OperandType.LIST) {
                            String localVal = StringUtils.valueOrDefault(col.getProperty("inDelimiter"), ",");

                            if (localVal.equals("multi")) {
                                String operatorStr = comparison.getOperatorText();
                                for (String item : lhsInfo.getValues())
                                    addValue(col, operatorStr, item);
                                addSingle = false;
                            } else
                                val = join(lhsInfo.getValues(), localVal);
                        } else
                            val = lhsInfo.value;
                    }
                }

                // Reached for single values and joined lists; if neither side was a column,
                // addSingle stays false and nothing is sent.
                if (addSingle)
                    addValue(col, comparison.getOperatorText(), val);
            }
        }

        return isTop;
    }

    private void addValue(Column column, String operator, String value) throws AdoException {
        addMapping(column, operator, value, false);
    }

    /**
     * The first call creates the builder around its column with no duplicate check. Later calls
     * add the column, unless preventDuplicates is set and the builder already holds it, in which
     * case nothing is recorded.
     */
    private void addMapping(Column column, String operator, String value, boolean preventDuplicates) throws AdoException {
        if (mappingBuilder == null)
            mappingBuilder = new MappingBuilder(column);
        else if (preventDuplicates && mappingBuilder.contains(column))
            return;
        else
            mappingBuilder.add(column);

        // "!=" becomes "<>" before the builder lookup, so both spellings find the same parameter
        // names.
        if (operator.equals("!="))
            operator = "<>";

        Vector<String> paramNames = mappingBuilder.getParamNames(column.getName(), operator);
        String paramValue = mappingBuilder.formatValue(column.getName(), value);

        if (paramNames != null && paramNames.size() > 0) {
            // Braced names are URI placeholders, "header-" names are headers, the rest are parameters
            for (String variable : paramNames) {
                if (variable.startsWith("{") && variable.endsWith("}")) {
                    if (placeholderValues == null)
                        placeholderValues = new HashMap<String, String>();

                    // A later comparison for the same placeholder overwrites the earlier value.
                    placeholderValues.put(variable, paramValue);
                } else if (variable.startsWith("header-")) {
                    if (headerValues == null)
                        headerValues = new HashMap<String, String>();

                    // substring(7) drops the seven characters of "header-", so "header-X-Key"
                    // becomes "X-Key".
                    headerValues.put(variable.substring(7), paramValue);
                } else
                    paramPairs.add(new ParamPair(variable, paramValue));
            }
        }
    }

    /**
     * An operator outside this list makes processCondition report the condition as unsupported.
     */
    private static boolean isComparisonOperator(Operator operator) {
        return operator == Operator.BIGGER ||
                operator == Operator.LIKE ||
                operator == Operator.IN ||
                operator == Operator.NOT_IN ||
                operator == Operator.SMALLER ||
                operator == Operator.BIGGER_EQUAL ||
                operator == Operator.IS_NOT ||
                operator == Operator.IS ||
                operator == Operator.SMALLER_EQUAL ||
                operator == Operator.EQUAL ||
                operator == Operator.NOT_EQUAL ||
                operator == Operator.IN;
    }

    /**
     * Writes each pair in insertion order; after a rejected condition the constructor leaves only
     * pairs added from column defaults.
     */
    public void writeParams(PropertyBag request) throws
            AdoException {
        for (ParamPair pair : paramPairs) {
            request.setValue("paramname#", pair.name);
            request.setValue("paramvalue#", pair.value);
        }
    }

    /**
     * Header order follows the HashMap and is unspecified; nothing is written when no header name
     * was mapped.
     */
    public void writeHeaders(PropertyBag request)
            throws AdoException {
        if (headerValues != null) {
            for (String key : headerValues.keySet()) {
                request.setValue("header:name#", key);
                request.setValue("header:value#", headerValues.get(key));
            }
        }
    }

    /**
     * Each "uri" entry has every {name} replaced, first with the value collected from the
     * condition or defaults, else with the request value of that name. Both are URL-encoded, and
     * the result is written back at the same index.
     */
    public void expandUri(PropertyBag requestParams, ColumnFilterList criteria) throws AdoException {
        int i;

        for (i = 0; i < requestParams.getInt("uri"); i++) {
            String uri = requestParams.getStringAt("uri", i);

            // The reluctant .*? stops at the first closing brace, so "/a/{x}/b/{y}" yields "{x}"
            // and then "{y}" rather than one span.
            Pattern pattern = Pattern.compile("(\\{.*?\\})");
            Matcher matcher = pattern.matcher(uri);

            // The matcher scans the original string and String.replace substitutes every
            // occurrence of a placeholder at once, so repeated placeholders are filled together.
            while (matcher.find()) {
                String placeholder = matcher.group(1);
                String name = placeholder.substring(1, placeholder.length() - 1);

                // This check is outside the try, so it is thrown as is rather than rewrapped.
                if (placeholder.length() == 2)
                    throw new AdoException("HttpAdoUtils", "Invalid URI: cannot contain empty braces {}");
                else {
                    try {
                        String collected = getPlaceholderValue(placeholder);
                        if (collected != null) {
                            String encoded = StringUtils.urlEncode(collected);
                            uri = uri.replace(placeholder, encoded);
                        } else {
                            String val = requestParams.getString(name);
                            if (!StringUtils.isNullOrEmpty(val)) {
                                String arg = StringUtils.urlEncode(val);
                                uri = uri.replace(placeholder, arg);
                            } else {
                                // When neither source has a value, the error names the column
                                // mapped to the placeholder. That exception, and any from the
                                // lookup, is caught below and rewrapped with the same message.
                                String columnName = findColumnForPlaceholder(criteria, name);
                                throw new AdoException("HttpAdoUtils", "The parameter " + columnName + " is required to be set for this operation.");
                            }
                        }
                    } catch (Exception ex) {
                        throw new AdoException("HttpAdoUtils", ex.getMessage(), ex);
                    }
                }
            }
            requestParams.setValueAt("uri", uri, i);
        }
    }

    /**
     * Same substitution as expandUri, applied to a caller-owned list that is updated in place,
     * element by element.
     */
    public void expandUris(List<String> uris, PropertyBag requestParams, ColumnFilterList criteria) throws AdoException {
        for (int i = 0; i < uris.size(); i++) {
            String uri = uris.get(i);

            Pattern pattern = Pattern.compile("(\\{.*?\\})");
            Matcher matcher = pattern.matcher(uri);

            while (matcher.find()) {
                String placeholder = matcher.group(1);
                String name = placeholder.substring(1, placeholder.length() - 1);
                String arg;

                if (placeholder.length() == 2)
                    throw new AdoException("HttpAdoUtils", "Invalid URI: cannot contain empty braces {}");
                else {
                    try {
                        String collected = getPlaceholderValue(placeholder);
                        if (collected != null) {
                            String encoded = StringUtils.urlEncode(collected);
                            uri = uri.replace(placeholder, encoded);
                        } else {
                            String val = requestParams.getString(name);
                            if (!StringUtils.isNullOrEmpty(val)) {
                                arg = StringUtils.urlEncode(val);
                                uri = uri.replace(placeholder, arg);
                            } else {
                                String columnName = findColumnForPlaceholder(criteria, name);
                                throw new AdoException("HttpAdoUtils", "The parameter " + columnName + " is required to be set for this operation.");
                            }
                        }
                    } catch (Exception ex) {
                        throw new AdoException("HttpAdoUtils", ex.getMessage(), ex);
                    }
                }
            }

            // The list must support set; an unmodifiable list throws here.
            uris.set(i, uri);
        }
    }

}
