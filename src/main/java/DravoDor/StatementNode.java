package DravoDor;

/**
 * The INSERT clause of a statement: the columns it names and the source of its values (a select
 * or a VALUES list).
 */
public class StatementNode {
    private final DataChangeStatement insert;

    public StatementNode(DataChangeStatement insert) {
        this.insert = insert;
    }

    /** The named columns (ColumnExpr); empty when the statement names none. */
    public ExpressionList getColumns() {
        return this.insert.getColumns();
    }

    public void setColumns(ExpressionList columns) {
        this.insert.setColumns(columns);
    }

    public ColumnRef getSource() {
        return this.insert.getInsertSource();
    }
}
