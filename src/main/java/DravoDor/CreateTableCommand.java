/*
 * Parses a CREATE TABLE statement in its constructor, taking tokens in order: the keywords, the
 * table name, the column definitions in parentheses, then the statement end.
 */
package DravoDor;

/**
 * CREATE TABLE [IF NOT EXISTS] table (column definition, ...).
 */
public class CreateTableCommand extends TableCommand {
    private final ExpressionList<ColumnDefinition> columns = new ExpressionList<ColumnDefinition>();

    public CreateTableCommand(Tokenizer p, ParentNode owner) {
        super(p, owner);
        p.expect("CREATE");
        p.expect("TABLE");
        readTable(p, true);
        p.expect("(");
        // The do/while reads at least one column definition, then another after each comma.
        do {
            this.columns.add(ColumnDefinition.parse(p, false));
        } while (p.accept(","));
        p.expect(")");
        end(p);
    }

    public ExpressionList<ColumnDefinition> getColumns() {
        return this.columns;
    }

    public boolean hasIfNotExists() {
        return this.ifExists;
    }
}
