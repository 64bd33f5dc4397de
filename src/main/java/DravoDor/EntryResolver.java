package DravoDor;

class EntryResolver extends ColumnResolverBase {
    private ItemList<Column2> entries;

    private ItemList<Column2> filters;

    private Column[] primary;

    private Column[] fallback;

    /**
     * The constructor takes fallback before primary, which is the reverse of the field order.
     */
    public EntryResolver(ItemList<Column2> entries, ItemList<Column2> filters, Column[] fallback, Column[] primary) {
        this.entries = entries;
        this.filters = filters;
        this.primary = primary;
        this.fallback = fallback;
    }

    @Override
    public Column resolve(DataSource context, Column2 field) throws Exception {
        Column alt;
        int index = this.entries.indexOf(field);
        if (index > -1) {
            Column column = this.primary[index];
            if (this.fallback == null) {
                alt = column;
            } else {
                alt = this.fallback[index];
            }
            Column2 entry = this.entries.get(index);
            // Non-null name and type on the entry override the ones on the column.
            String name = (entry.getName() == null) ? column.getName() : entry.getName();
            String dataTypeName = (entry.getDataTypeName() == null) ? column.getDataTypeName() : entry.getDataTypeName();
            return ColumnFactory.create(index, entry.getAlias(), null, name, dataTypeName, alt);
        }
        return null;
    }
}
