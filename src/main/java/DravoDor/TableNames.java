package DravoDor;

/**
 * The names of the staged batch tables: a table's batch table is its name with #TEMP.
 */
public final class TableNames {
    private static final String BATCH_SUFFIX = "#TEMP";

    private TableNames() {
    }

    /** Whether the name is a batch table's. */
    public static boolean isBulkName(String name) {
        return name != null && name.toUpperCase().endsWith(BATCH_SUFFIX);
    }

    /** The batch table of the table. */
    public static DataSource toBatchTable(DataSource table) {
        return DataSource.builder(table.getCatalog(), table.getSchema(), table.getTableName() + BATCH_SUFFIX).build();
    }
}
