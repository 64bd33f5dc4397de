package DravoDor;

/**
 * What an ALTER TABLE does, and the columns it does it to.
 */
public class AlterOperation {
    private final AlterType type;
    private final ExpressionList<ColumnDefinition> columns;

    public AlterOperation(AlterType type, ExpressionList<ColumnDefinition> columns) {
        this.type = type;
        this.columns = columns;
    }

    public AlterType getType() {
        return this.type;
    }

    public ExpressionList<ColumnDefinition> getColumns() {
        return this.columns;
    }
}
