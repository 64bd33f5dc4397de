/*
 * Parses one ALTER TABLE statement into a single AlterOperation: after the table, the keyword ADD,
 * ALTER or DROP picks the AlterType, then exactly one column definition is read before end(p)
 * closes the statement.
 */
package DravoDor;

/**
 * ALTER TABLE [IF EXISTS] table ADD [COLUMN] definition | ALTER COLUMN definition | DROP [COLUMN]
 * name.
 */
public class AlterTableCommand extends TableCommand {
    private final AlterOperation operation;

    public AlterTableCommand(Tokenizer p, ParentNode owner) {
        super(p, owner);
        p.expect("ALTER");
        p.expect("TABLE");
        readTable(p, false);
        AlterType type;
        if (p.accept("ADD")) {
            type = AlterType.ADD_COLUMN;
            p.accept("COLUMN");
        } else if (p.accept("ALTER")) {
            type = AlterType.ALTER_COLUMN;
            // Unlike ADD and DROP, ALTER needs the COLUMN keyword.
            p.expect("COLUMN");
        } else {
            p.expect("DROP");
            type = AlterType.DROP_COLUMN;
            p.accept("COLUMN");
        }
        ExpressionList<ColumnDefinition> columns = new ExpressionList<ColumnDefinition>();
        // The flag is true only for DROP, whose grammar takes just a column name.
        columns.add(ColumnDefinition.parse(p, type == AlterType.DROP_COLUMN));
        this.operation = new AlterOperation(type, columns);
        end(p);
    }

    public AlterOperation getOperation() {
        return this.operation;
    }

    public boolean hasIfExists() {
        return this.ifExists;
    }
}
