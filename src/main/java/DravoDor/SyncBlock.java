package DravoDor;

import java.util.List;

/**
 * One sync block of updategrams: its statements, run together.
 */
public class SyncBlock {
    private final List<SyncCommand> statements;

    public SyncBlock(List<SyncCommand> statements) {
        this.statements = statements;
    }

    public int getStatementCount() {
        return this.statements.size();
    }

    public SyncCommand getStatement(int index) {
        return this.statements.get(index);
    }
}
