package DravoDor;

import java.sql.JDBCType;

/**
 * Makes result columns from the column they are read from.
 */
final class ColumnFactory {
    private ColumnFactory() {
    }

    /**
     * The column at the ordinal under the name and type name given (a java.sql.JDBCType name or a
     * script type name), read under the alias when there is one; the rest comes from the base
     * column.
     */
    static Column create(int ordinal, String alias, String description, String name, String typeName, Column base) {
        int type = base.getDataType();
        if (typeName != null && !typeName.equalsIgnoreCase(base.getTypeName())) {
            try {
                type = JDBCType.valueOf(typeName.toUpperCase()).getVendorTypeNumber();
            } catch (IllegalArgumentException e) {
                type = MetaUtils.getTypeId(typeName);
            }
        }
        Column c = new Column(ordinal, base.getCatalog(), base.getSchema(), base.getTable(), name, type,
                base.getTypePriority(), base.getLength(), base.getPrecision(), base.getScale(), base.isDBGenerated(),
                base.isOwnedByDB(), base.isHidden(), base.isNullable(), base.isReadOnly(), base.isKey(),
                base.isAutoIncrement(), description == null ? base.getDescription() : description,
                base.getReferences(), base.getExtendedProperties());
        if (alias != null) {
            c.setLabel(alias);
        }
        return c;
    }
}
