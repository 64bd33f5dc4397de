package DravoDor;

/**
 * A column a lookup finds: its name and the table it is read from.
 */
public class LookupEntry {
    public final String table;
    public final String column;

    public LookupEntry(String table, String column) {
        this.table = table;
        this.column = column;
    }
}
