/*
 * Parses DROP TABLE, reads the table and requires the statement to end there. hasIfExists exposes
 * the ifExists flag held by TableCommand.
 */
package DravoDor;

/**
 * DROP TABLE [IF EXISTS] table.
 */
public class DropTableCommand extends TableCommand {
    public DropTableCommand(Tokenizer p, ParentNode owner) {
        super(p, owner);
        p.expect("DROP");
        p.expect("TABLE");
        readTable(p, false);
        end(p);
    }

    public boolean hasIfExists() {
        return this.ifExists;
    }
}
