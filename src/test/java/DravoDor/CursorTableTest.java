/*
 * Tests an AbstractCursorTable subclass whose source is two fixed rows. Fetching returns one row
 * per call, then one row of RowStatus.DEFAULT values, then starts again from a freshly created
 * source. Also tests column lookup past the last column, and a ColumnRowFilter that keeps only the
 * first column of each name when set to COLUMNS.
 */
package DravoDor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;
import org.junit.jupiter.api.Test;

class CursorTableTest {
    /** A cursor table over two rows; each statement's read opens the source again. */
    static class People extends AbstractCursorTable {
        /**
         * Counts createSource calls so the test can see the source being reopened.
         */
        int opened;

        People() {
            super("People", null);
        }

        protected void configure(Context context) {
        }

        /**
         * Builds a new two-row result on each call, with columns taken from loadColumns.
         */
        protected EngineResult createSource(StatementHandle statement) {
            opened++;
            Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
            rows.add(new Vector<Object>(java.util.List.of(1, "Ann")));
            rows.add(new Vector<Object>(java.util.List.of(2, "Bob")));
            return new ResultFactory(null, null).setData(loadColumns(), rows).build();
        }

        protected ColumnImpl[] loadColumns() {
            return new ColumnImpl[] {
                new ColumnImpl(0, "People", "p", "Id", "Id", "People", java.sql.Types.INTEGER, 10, 0, 10, 0, 0,
                        false, false, false, false, true, true, false, null, null, null),
                new ColumnImpl(0, "People", "p", "Name", "Name", "People", java.sql.Types.VARCHAR, 50, 0, 50, 0, 1,
                        false, false, false, true, true, false, false, null, null, null) };
        }

        /**
         * The value is read at once and captured, so the cell keeps it after the reader moves on.
         */
        protected Cell readCell(EngineResult reader, int index) throws Exception {
            Object value = reader.getValue(index);
            return () -> value;
        }
    }

    @Test
    void rowsComeFromTheSourceThenTheDefaultRowAndTheSourceReopens() throws Exception {
        People table = new People();
        table.initialize(new Context(null));
        ValueBase first = (ValueBase) table.fetch(null);
        assertEquals(1, first.get(0).getValue());
        assertEquals("Ann", first.get(1).getValue());
        assertEquals("Bob", ((ValueBase) table.fetch(null)).get(1).getValue());
        ValueBase end = (ValueBase) table.fetch(null);
        // After the last row, fetch returns a row holding one DEFAULT per column. A ValueBase
        // compares equal to a plain List of those values.
        assertEquals(java.util.List.of(RowStatus.DEFAULT, RowStatus.DEFAULT), end);
        assertEquals(1, ((ValueBase) table.fetch(null)).get(0).getValue());
        // The fetch after the default row opened the source a second time.
        assertEquals(2, table.opened);

        ColumnImpl name = table.getColumnInfo(3, 1);
        assertEquals("p", name.getTableAlias());
        assertEquals("Name", name.getColumnLabel());
        // Index 5 is past both columns, yet it returns a column with an empty name, the table's
        // base name and read-only set.
        ColumnImpl outside = table.getColumnInfo(3, 5);
        assertEquals("", outside.getColumnName());
        assertEquals("People", outside.getBaseTable());
        assertTrue(outside.isReadOnly());
        table.close();
    }

    @Test
    void columnRowsKeepTheFirstOfANameAndOtherKindsPassUnchanged() throws Exception {
        ColumnRowFilter filter = new ColumnRowFilter();
        MetadataRowList<Object> rows = new MetadataRowList<Object>();
        rows.add(new SelectItem(null, "Id", false));
        rows.add("not a column");
        rows.add(new SelectItem(null, "Name", false));
        rows.add(new SelectItem(null, "ID", true));
        // With no kind set, the same list instance is returned.
        assertSame(rows, filter.filter(rows));

        filter.kind = MetadataRowKind.COLUMNS;
        // Under COLUMNS only the SelectItems "Id" and "Name" remain. "ID" repeats "Id" ignoring
        // case, and the plain string is dropped.
        MetadataRowList<Object> columns = filter.filter(rows);
        assertEquals(2, columns.size());
        assertEquals("Id", ((SelectItem) columns.get(0)).getName());
        assertEquals("Name", ((SelectItem) columns.get(1)).getName());
    }
}
