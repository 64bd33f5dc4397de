/*
 * Copies a column reference with a changed source or alias. withColumn takes the column's name,
 * source and alias, and resets both of the last two, so withSource or withAlias must come after
 * it. build needs withColumn first.
 */
package DravoDor;

/**
 * Builds a column reference from another with a new source or alias.
 */
public class ExpressionBuilder {
    private ColumnExpr column;
    private DataSource source;
    private String alias;

    public ExpressionBuilder withColumn(ColumnExpr column) {
        this.column = column;
        this.source = column.getSource();
        this.alias = column.getAlias();
        return this;
    }

    public ExpressionBuilder withSource(DataSource source) {
        this.source = source;
        return this;
    }

    public ExpressionBuilder withAlias(String alias) {
        this.alias = alias;
        return this;
    }

    public AbstractCommandBase build() {
        return new ColumnExpr(this.column.getName(), this.source, this.alias);
    }
}
