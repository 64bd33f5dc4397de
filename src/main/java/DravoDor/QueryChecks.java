package DravoDor;

import java.util.Map;

/**
 * Checks on the statement a metadata provider is asked to run.
 */
final class QueryChecks {
    private QueryChecks() {
    }

    /** Whether the statement runs a procedure. */
    static boolean isProcedureCall(ParseOptions options, ConnectionImpl connection) {
        return options.getQuery().isStoredProcedure();
    }

    /** Whether the statement reads a system table (sys_*). */
    static boolean isSystemQuery(ConnectionImpl connection, ParseOptions options) {
        DataSource target = options.getQuery().getTarget();
        return target != null && StringUtils.startsWith(target.getTableName(), "sys_", true);
    }

    /** Each @variable the statement's EXEC arguments use has a value, as a parameter or a variable. */
    static void validateVariables(NodeWrapper node, ColumnList parameters, Map<String, Object> variables) {
        if (!(node.getStatement() instanceof ExecStatement)) {
            return;
        }
        for (Object o : ((ExecStatement) node.getStatement()).getExecutable().getArguments()) {
            ExpressionBase value = o instanceof ArgumentExpression ? ((ArgumentExpression) o).getValue() : (ExpressionBase) o;
            if (!(value instanceof ParameterExpression)) {
                continue;
            }
            String name = ((ParameterExpression) value).getName();
            boolean found = variables != null && variables.containsKey(name);
            for (int i = 0; !found && parameters != null && i < parameters.size(); i++) {
                found = name.equalsIgnoreCase(Identifiers.stripPrefix(parameters.get(i).getName()));
            }
            if (!found) {
                throw ErrorFactory.create(ErrorCategory.SQL, "No value is given for the parameter @{0}.", name);
            }
        }
    }

    /**
     * Binds the parameters given without a name to the statement's ? marks, which stand for the
     * style's mark followed by p1, p2 ... in order.
     */
    static void bindParameters(NodeWrapper node, ColumnList parameters, String style) {
        for (int i = 0; parameters != null && i < parameters.size(); i++) {
            ColumnInfo p = parameters.get(i);
            if (StringUtils.isEmpty(p.getName())) {
                parameters.set(i, new ColumnInfo(style + "p" + (i + 1), p.getType(), p.getValue()));
            }
        }
    }

    /** The name of an index the data source does not name: its table's names and the column's, joined by _. */
    static String buildIndexName(String catalog, String schema, String table, String column) {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[] {catalog, schema, table, column}) {
            if (!StringUtils.isEmpty(part)) {
                sb.append(sb.length() > 0 ? "_" : "").append(part);
            }
        }
        return sb.toString();
    }
}
