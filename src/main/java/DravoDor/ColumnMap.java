package DravoDor;

/**
 * The columns a row maps to entity properties: each with its metadata (fields), property name
 * (names) and position in the row (positions).
 */
public class ColumnMap {
    public Column[] fields;
    public String[] names;
    public int[] positions;
    public String[] columns;

    public ColumnMap(Column[] fields, String[] names, int[] positions) {
        this.fields = fields;
        this.names = names;
        this.positions = positions;
        this.columns = names;
    }
}
