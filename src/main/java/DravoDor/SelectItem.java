package DravoDor;

/**
 * An item of a select list: an expression and the name it gives its column (its alias when named,
 * else the column's name or the expression's text).
 */
public class SelectItem extends ExpressionBase {
    private final ExpressionBase expression;
    private final String name;
    private final boolean named;

    public SelectItem(ExpressionBase expression, String name, boolean named) {
        this.expression = expression;
        this.name = name;
        this.named = named;
    }

    public ExpressionBase getExpression() {
        return this.expression;
    }

    public String getName() {
        return this.name;
    }

    /** Whether the statement gives it an alias. */
    public boolean isNamed() {
        return this.named;
    }

    /** The alias the statement gives it, or null. */
    public String getAlias() {
        return this.named ? this.name : null;
    }

    /** The java.sql.JDBCType name a CAST gives it, or null when it is no CAST. */
    public String getDataTypeName() {
        if (!(this.expression instanceof CastExpression)) {
            return null;
        }
        try {
            return java.sql.JDBCType.valueOf(((CastExpression) this.expression).getReturnType(null).sqlType).getName();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The source of the column it reads, or null. */
    public DataSource getDataSource() {
        return this.expression instanceof ColumnExpr ? ((ColumnExpr) this.expression).getSource() : null;
    }

    /**
     * The value it gives without a row (a value the statement gives), as a value source: binary
     * values as a stream, others as text.
     */
    public ValueSource getSource() {
        try {
            Object v = this.expression.evaluate(null, null);
            return v instanceof byte[] ? new ValueSource(null, new java.io.ByteArrayInputStream((byte[]) v))
                    : new ValueSource(v == null ? null : v.toString(), null);
        } catch (Exception e) {
            throw ErrorFactory.wrap(e);
        }
    }

    /** Whether its value, read without a row (a value the statement gives), is null. */
    public boolean isNull() {
        return getSource().getValue(null, null) == null && getSource().getStream() == null;
    }

    /** The java.sql.Types code of its value. */
    public int getType() {
        try {
            ValueType t = this.expression.getReturnType(null);
            return t == null || t.sqlType == java.sql.Types.NULL ? java.sql.Types.VARCHAR : t.sqlType;
        } catch (Exception e) {
            return java.sql.Types.VARCHAR;
        }
    }

    @Override
    public Object evaluate(Row row, EngineResult source) throws Exception {
        return this.expression.evaluate(row, source);
    }

    @Override
    public ValueType getReturnType(Row row) throws Exception {
        return this.expression.getReturnType(row);
    }
}
