package DravoDor;

/**
 * A reference to a column of the row by its name, qualified by its source (a table or its alias)
 * when the statement names one.
 */
public class ColumnExpr extends ExpressionBase {
    private final String name;
    private final DataSource source;
    private final String alias;

    public ColumnExpr(String name) {
        this(name, null, null);
    }

    /** A column of the select list with its alias. */
    public ColumnExpr(String name, String alias) {
        this(name, null, alias);
    }

    public ColumnExpr(String name, DataSource source, String alias) {
        this.name = name;
        this.source = source;
        this.alias = alias;
    }

    public String getName() {
        return this.name;
    }

    /** A column is of one source. */
    public boolean isMultiTable() {
        return false;
    }

    public DataSource getDataSource() {
        return getSource();
    }

    /** The expression that reads the column: the column itself. */
    public ExpressionBase toCommand() {
        return this;
    }

    /** The source that qualifies it, or null. */
    public DataSource getSource() {
        return this.source;
    }

    public boolean hasAlias() {
        return this.alias != null;
    }

    public String getAlias() {
        return this.alias;
    }

    @Override
    public Object evaluate(Row row, EngineResult source) {
        return row.getValue(this.source == null ? null : this.source.getAlias(), this.name);
    }

    @Override
    public ValueType getReturnType(Row row) {
        return row.getType(this.name);
    }
}
