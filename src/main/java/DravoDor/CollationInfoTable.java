package DravoDor;

import java.util.ArrayList;

/**
 * Lists one row per entry of Collation.ALL.
 */
final class CollationInfoTable extends SystemTable {

    public CollationInfoTable(Column[] columns) {
        super(null, columns);
    }

    @Override
    public ConnectionContext2 getData() throws Exception {
        ArrayList rows = new ArrayList();
        PropertyBag row;
        Collation collation;

        for (int i=0; i<Collation.ALL.length;i++) {
            collation = Collation.ALL[i];
            row = PropertyBagFactory.create();
            row.setValue("COLLATION_NAME", collation.getName());
            row.setValue("CHARACTER_SET_NAME", collation.getCharset());
            // Numeric values are stored as strings and flags as "YES" or "NO", since every row
            // value is text.
            row.setValue("ID", collation.getId() + "");
            row.setValue("IS_DEFAULT", collation.isDefault() ? "YES" : "NO");
            row.setValue("IS_COMPILED", collation.isCompiled() ? "YES" : "NO");
            row.setValue("SORTLEN", collation.getSortLength() + "");
            rows.add(row);
        }

        return new ResultSetTable(tableName, rows, columns);
    }
}
