package DravoDor;

import java.util.List;

/**
 * A column of a cursor table (AbstractCursorTable): a column with the index of its table in the
 * statement, the alias the table is read under and the table its values come from.
 */
public class ColumnImpl extends Column {
    private final int tableIndex;
    private final String tableAlias;
    private final String baseTable;

    public ColumnImpl(int tableIndex, String table, String tableAlias, String name, String label, String baseTable,
            int dataType, int length, int priority, int precision, int scale, int ordinal, boolean generated,
            boolean ownedByDB, boolean hidden, boolean nullable, boolean readOnly, boolean key, boolean autoIncrement,
            String description, String references, List properties) {
        super(ordinal, null, null, table, name, dataType, priority, length, precision, scale, generated, ownedByDB, hidden,
                nullable, readOnly, key, autoIncrement, description, references, properties);
        setLabel(label);
        this.tableIndex = tableIndex;
        this.tableAlias = tableAlias;
        this.baseTable = baseTable;
    }

    protected ColumnImpl(Column c, int dataType) {
        super(dataType, c);
        ColumnImpl impl = c instanceof ColumnImpl ? (ColumnImpl) c : null;
        this.tableIndex = impl == null ? 0 : impl.tableIndex;
        this.tableAlias = impl == null ? c.getTableAlias() : impl.tableAlias;
        this.baseTable = c.getBaseTable();
    }

    /** A copy of the column with the java.sql.Types code given. */
    public static ColumnImpl adjusted(ColumnImpl c, int dataType) {
        return new ColumnImpl(c, dataType);
    }

    /** A copy of the column for the table at tableIndex, under the table, alias, name and label given. */
    public static ColumnImpl adjusted(int tableIndex, String table, String tableAlias, String name, String label, ColumnImpl c) {
        return new ColumnImpl(tableIndex, table, tableAlias, name, label, c.baseTable, c.getDataType(), c.getLength(),
                c.getTypePriority(), c.getPrecision(), c.getScale(), c.getOrdinal(), c.isDBGenerated(), c.isOwnedByDB(),
                c.isHidden(), c.isNullable(), c.isReadOnly(), c.isKey(), c.isAutoIncrement(), c.getDescription(),
                c.getReferences(), c.getExtendedProperties());
    }

    @Override
    public String getTableAlias() {
        return this.tableAlias;
    }

    @Override
    public String getBaseTable() {
        return this.baseTable;
    }
}
