package DravoDor;

import java.util.List;

/**
 * The row an INSERT, UPDATE or DELETE is writing, as a request reads it: the table, the entity
 * name and the columns with their values.
 */
public class DataCommand {
    private final DataChangeStatement statement;

    public DataCommand(DataChangeStatement statement) {
        this.statement = statement;
    }

    public DataSource getTableRef() {
        return this.statement.getTable();
    }

    /** The name of the table the statement writes. */
    public String getEntityName() {
        return this.statement.getTable().getTableName();
    }

    /** The columns of the row being written, each with its value. */
    public List<SelectItem> getColumns() {
        return this.statement.getCurrentColumns();
    }
}
