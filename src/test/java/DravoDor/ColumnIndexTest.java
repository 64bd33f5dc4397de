/*
 * Tests that column names are unique ignoring case and that a row vector added to the index
 * becomes a PropertyBag read by those names in any case. The row's values keep the column order,
 * and the Integer 7 is read back as the string "7".
 */
package DravoDor;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;
import org.junit.jupiter.api.Test;

class ColumnIndexTest {
    @Test
    void namesMatchIgnoringCaseAndARowVectorReadsByThem() throws Exception {
        ColumnIndex index = new ColumnIndex(null, null);
        assertTrue(index.addColumnName("Id"));
        assertTrue(index.addColumnName("Name"));
        assertFalse(index.addColumnName("ID"));
        assertEquals(1, index.indexOf("NAME"));
        assertEquals(-1, index.indexOf("City"));

        Vector<Object> row = new Vector<Object>();
        row.add(7);
        row.add("Ann");
        index.addFromVector(row);
        PropertyBag source = index.getSources().get(0);
        assertEquals("7", source.getString("id"));
        assertEquals("Ann", source.getString("Name"));
    }
}
