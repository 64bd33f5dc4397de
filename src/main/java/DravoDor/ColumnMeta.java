package DravoDor;

/**
 * A column of a SHOW result: the key of its value in the row, the column it reads from a query, and
 * the label it is shown with.
 */
public class ColumnMeta {
    private final String name;
    private final String columnName;
    private final String alias;
    private final int dataType;
    private final int length;

    public ColumnMeta(String name, String columnName, String alias, int dataType, int length) {
        this.name = name;
        this.columnName = columnName;
        this.alias = alias;
        this.dataType = dataType;
        this.length = length;
    }

    public ColumnMeta(String name, String alias) {
        this(name, name, alias, java.sql.Types.VARCHAR, 255);
    }

    public String getName() {
        return this.name;
    }

    public String getColumnName() {
        return this.columnName;
    }

    public String getAlias() {
        return this.alias;
    }

    /** The result column it is shown as. */
    Column toColumn() {
        return new Column(this.alias, this.dataType, this.length);
    }
}
