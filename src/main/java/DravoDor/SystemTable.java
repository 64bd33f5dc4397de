/*
 * Base for a table whose rows are fixed: a subclass passes its name and columns to the constructor
 * and builds its rows in getData.
 */
package DravoDor;

/**
 * An INFORMATION_SCHEMA table whose rows are fixed.
 */
public abstract class SystemTable {
    protected final String tableName;
    protected final Column[] columns;

    protected SystemTable(String tableName, Column[] columns) {
        this.tableName = tableName;
        this.columns = columns;
    }

    public abstract EngineResult getData() throws Exception;
}
