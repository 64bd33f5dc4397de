/*
 * Resolves a select item to a column by its position in entries. The same index picks the base
 * column from primary and, when fallback is set, the alternate column from fallback. The entry's
 * own name and data type override the column's.
 */
package DravoDor;

class EntryResolver extends ColumnResolverBase {
    private ItemList<SelectItem> entries;

    private ItemList<SelectItem> filters;

    private Column[] primary;

    private Column[] fallback;

    /**
     * The parameter order is fallback before primary, the reverse of the field order.
     */
    public EntryResolver(ItemList<SelectItem> entries, ItemList<SelectItem> filters, Column[] fallback, Column[] primary) {
        this.entries = entries;
        this.filters = filters;
        this.primary = primary;
        this.fallback = fallback;
    }

    @Override
    public Column resolve(DataSource context, SelectItem field) throws Exception {
        Column alt;
        // An item not in entries gives -1 and resolves to null. primary, and fallback when
        // non-null, must be at least as long as entries.
        int index = this.entries.indexOf(field);
        if (index > -1) {
            Column column = this.primary[index];
            if (this.fallback == null) {
                alt = column;
            } else {
                alt = this.fallback[index];
            }
            SelectItem entry = this.entries.get(index);
            String name = (entry.getName() == null) ? column.getName() : entry.getName();
            String dataTypeName = (entry.getDataTypeName() == null) ? column.getDataTypeName() : entry.getDataTypeName();
            return ColumnFactory.create(index, entry.getAlias(), null, name, dataTypeName, alt);
        }
        return null;
    }
}
