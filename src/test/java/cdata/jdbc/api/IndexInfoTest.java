/*
 * Checks that INFORMATION_SCHEMA.INDEXES is answered from a sys_indexes script in the connection's
 * Location folder, and that the script is read again on each query unless CacheMetadata is set.
 * indexes writes the script and rows flattens the query result into short strings. Each test
 * rewrites the script while its connection stays open, to see which answer comes back.
 */
package cdata.jdbc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IndexInfoTest {
    @TempDir
    Path dir;

    /**
     * Arguments come in triples of table, column and IsKey. Each triple becomes three set elements
     * and a push, so there is one index row per triple. A count that is not a multiple of three
     * throws on the missing element, and each call replaces the earlier file.
     */
    private void indexes(String... tableColumnKey) throws Exception {
        StringBuilder sb = new StringBuilder("<script><info title=\"sys_indexes\" other:isinternal=\"true\"/>");
        for (int i = 0; i < tableColumnKey.length; i += 3) {
            sb.append("<set attr=\"TableName\" value=\"").append(tableColumnKey[i]).append("\"/><set attr=\"ColumnName\" value=\"")
                    .append(tableColumnKey[i + 1]).append("\"/><set attr=\"IsKey\" value=\"").append(tableColumnKey[i + 2]).append("\"/><push/>");
        }
        Files.writeString(this.dir.resolve("sys_indexes.rsd"), sb.append("</script>").toString());
    }

    private static List<String> rows(Connection conn) throws Exception {
        List<String> rows = new ArrayList<String>();
        try (ResultSet rs = conn.createStatement().executeQuery(
                "SELECT TABLE_NAME, COLUMN_NAME, IS_PRIMARY FROM INFORMATION_SCHEMA.INDEXES")) {
            while (rs.next()) {
                // A row reads as Table.Column, with a star when IS_PRIMARY is true: Notes.Id* is a
                // key and Notes.Kind is not.
                rows.add(rs.getString(1) + "." + rs.getString(2) + (rs.getBoolean(3) ? "*" : ""));
            }
        }
        return rows;
    }

    @Test
    void indexRowsComeBackSortedFromTheIndexTable() throws Exception {
        indexes("Notes", "Kind", "false", "Notes", "Id", "true", "Fixed", "Id", "true");
        try (Connection conn = DriverManager.getConnection("jdbc:api:Location=" + this.dir + ";")) {
            // The rows were written as Notes.Kind, Notes.Id, Fixed.Id. The expected list puts
            // Fixed first and, inside Notes, Id before Kind.
            assertEquals("[Fixed.Id*, Notes.Id*, Notes.Kind]", rows(conn).toString());
            indexes("Other", "Id", "true");
            assertEquals("[Other.Id*]", rows(conn).toString(), "without CacheMetadata the source is asked again");
        }
    }

    @Test
    void withCacheMetadataTheKeptRowsAnswer() throws Exception {
        indexes("Notes", "Id", "true");
        try (Connection conn = DriverManager.getConnection("jdbc:api:Location=" + this.dir + ";CacheMetadata=true;")) {
            assertEquals("[Notes.Id*]", rows(conn).toString());
            indexes("Other", "Id", "true");
            assertEquals("[Notes.Id*]", rows(conn).toString());
        }
    }
}
