/*
 * Presents the known character sets as a read-only system table. getData builds a new row list on
 * each call, turns each charset's fields into strings, and wraps the rows with the table's
 * columns.
 */
package DravoDor;

import java.util.ArrayList;

/**
 * Lists one row per entry of CharsetDef.KNOWN_CHARSETS.
 */
final class CollationInfoTable extends SystemTable {

    public CollationInfoTable(Column[] columns) {
        super(null, columns);
    }

    @Override
    public EngineResult getData() throws Exception {
        ArrayList rows = new ArrayList();
        PropertyBag row;
        CharsetDef collation;

        for (int i=0; i<CharsetDef.KNOWN_CHARSETS.length;i++) {
            collation = CharsetDef.KNOWN_CHARSETS[i];
            row = ParameterFactory.create();
            row.setValue("COLLATION_NAME", collation.getCollation());
            row.setValue("CHARACTER_SET_NAME", collation.getCharset());
            // Numbers are stored as strings by concatenation, and flags become YES or NO, so every
            // column value is text.
            row.setValue("ID", collation.getId() + "");
            row.setValue("IS_DEFAULT", collation.isDefault() ? "YES" : "NO");
            row.setValue("IS_COMPILED", collation.isCompiled() ? "YES" : "NO");
            row.setValue("SORTLEN", collation.getSortLength() + "");
            rows.add(row);
        }

        return new ResultSetTable(tableName, rows, columns);
    }
}
