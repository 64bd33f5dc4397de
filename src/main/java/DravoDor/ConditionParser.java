package DravoDor;

/**
 * Reads the operands of a WHERE comparison against the columns of a table: a column of the table
 * (a pseudo column when its other:pseudocolumn is true), or a literal value.
 */
public final class ConditionParser {
    /** The kinds of operand. */
    public enum OperandType {
        COLUMN, PSEUDOCOLUMN, VALUE, LIST
    }

    private ConditionParser() {
    }

    /** The column of the name, ignoring case, or null. */
    public static Column findColumn(String name, ColumnFilterList criteria) {
        return criteria.findColumn(name, null);
    }

    /**
     * Reads both operands; false when one is neither a column of the table nor a literal (another
     * table's column, a parameter, a computed value), so the comparison cannot be sent. A column
     * name qualified by the prefix ("prefix.name") is read without it.
     */
    public static boolean parseOperands(BinaryExpression comparison, OperandInfo lhs, OperandInfo rhs,
            ColumnFilterList criteria, Operator op, String prefix) {
        return parse(comparison.getLeft(), lhs, criteria, prefix) && parse(comparison.getRight(), rhs, criteria, prefix);
    }

    private static boolean parse(ExpressionBase operand, OperandInfo info, ColumnFilterList criteria, String prefix) {
        if (operand instanceof ColumnExpr) {
            String name = ((ColumnExpr) operand).getName();
            if (!StringUtils.isEmpty(prefix) && StringUtils.startsWith(name, prefix + ".", true)) {
                name = name.substring(prefix.length() + 1);
            }
            Column column = findColumn(name, criteria);
            if (column == null) {
                return false;
            }
            info.value = column.getName();
            info.type = StringUtils.toBoolean(column.getProperty("other:pseudocolumn"), false) ? OperandType.PSEUDOCOLUMN : OperandType.COLUMN;
            return true;
        }
        if (operand instanceof ColumnDef && ((ColumnDef) operand).getValue() != null) {
            info.value = new ValueConverter().toText(((ColumnDef) operand).getValue());
            info.type = OperandType.VALUE;
            return true;
        }
        return false;
    }
}
