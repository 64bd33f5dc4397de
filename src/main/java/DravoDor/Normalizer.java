/*
 * Rewrites the column list of a statement's INSERT with each name trimmed and case-folded by the
 * options, and records whether any name came out different.
 */
package DravoDor;

/**
 * Normalises the column names of an INSERT by its options: Trim (surrounding spaces), Upper or
 * Lower (letter case).
 */
public class Normalizer {
    public static final String[] DEFAULT_OPTIONS = {"Trim"};

    private final String[] options;
    /**
     * Never cleared once set, so apply and hasChanges report whether any call so far changed a
     * name, not only the last one.
     */
    private boolean changes;

    private Normalizer(String[] options) {
        this.options = options;
    }

    public static Normalizer create(String[] options) {
        return new Normalizer(options == null ? DEFAULT_OPTIONS : options);
    }

    /** Normalises the names; true when one changed. */
    public boolean apply(ParserNode statement) {
        StatementNode insert = statement.getInsert();
        if (insert == null) {
            // A statement without an INSERT is left as it is, and changes is not touched.
            return false;
        }
        ExpressionList columns = new ExpressionList();
        for (Object c : insert.getColumns()) {
            String name = ((ColumnExpr) c).getName();
            String normal = name;
            if (StringUtils.contains(this.options, "Trim")) {
                normal = normal.trim();
            }
            // Upper is checked first, so with both Upper and Lower given, names become upper case.
            if (StringUtils.contains(this.options, "Upper")) {
                normal = normal.toUpperCase();
            } else if (StringUtils.contains(this.options, "Lower")) {
                normal = normal.toLowerCase();
            }
            this.changes |= !normal.equals(name);
            columns.add(new ColumnExpr(normal));
        }
        insert.setColumns(columns);
        return this.changes;
    }

    public boolean hasChanges() {
        return this.changes;
    }
}
