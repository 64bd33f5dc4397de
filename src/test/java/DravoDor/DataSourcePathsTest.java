/*
 * Tests how DataSourcePaths splits a URI into a base part and the path under it, with a different
 * rule for each scheme. It also tests which URIs count as a source of several files: one with a
 * wildcard, a folder ending in a slash, or a list joined by the separator.
 */
package DravoDor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The URI rules of DataSourcePaths for each scheme it parses. */
class DataSourcePathsTest {
    @Test
    void baseUrlByScheme() {
        // For sp the base keeps the nested https host.
        assertEquals("sp://https://contoso.sharepoint.com/", DataSourcePaths.getBaseUrl("sp://https://contoso.sharepoint.com/Docs/a.csv"));
        assertEquals("ftp://host:21/", DataSourcePaths.getBaseUrl("ftp://host:21/dir/a.csv"));
        assertEquals("sftp://host/", DataSourcePaths.getBaseUrl("sftp://host/dir/a.csv"));
        // For abfss the base keeps the name@host authority. For onelake, at 453, it keeps two
        // segments, workspace and item.
        assertEquals("abfss://fs@acct.dfs.core.windows.net/", DataSourcePaths.getBaseUrl("abfss://fs@acct.dfs.core.windows.net/d/a.json"));
        assertEquals("abfs://fs/", DataSourcePaths.getBaseUrl("abfs://fs/d/a.json"));
        assertEquals("onelake://ws/item/", DataSourcePaths.getBaseUrl("onelake://ws/item/Files/a.json"));
        assertEquals("s3://bucket/", DataSourcePaths.getBaseUrl("s3://bucket/dir/a.json"));
        // For azureblob the base is the scheme alone.
        assertEquals("azureblob://", DataSourcePaths.getBaseUrl("azureblob://box/a.json"));
        // Removing the base leaves the path with no leading slash.
        assertEquals("dir/a.json", DataSourcePaths.removeBaseUrl("s3://bucket/dir/a.json"));
        // A local path has no base and gives the empty string.
        assertEquals("", DataSourcePaths.getBaseUrl("/local/a.json"));
    }

    @Test
    void multipleFilesByTheShapeOfTheUri() throws Exception {
        PropertyBag settings = ParameterFactory.create();
        List<String> one = new ArrayList<String>(List.of("x"));
        settings.setValue("URI", "/d/*.json");
        // Each call gets its own copy of the one-entry list. The '*' in the last segment makes the
        // URI a wildcard.
        assertTrue(DataSourcePaths.isMultipleFileSource(settings, new ArrayList<String>(one), ";", '*'));
        settings.setValue("URI", "/d/a.json");
        assertFalse(DataSourcePaths.isMultipleFileSource(settings, new ArrayList<String>(one), ";", '*'));
        settings.setValue("URI", "s3://b/folder/");
        // A trailing slash marks a folder, which counts as several files.
        assertTrue(DataSourcePaths.isMultipleFileSource(settings, new ArrayList<String>(one), ";", '*'));
        settings.setValue("URI", "https://h/a.json;https://h/b.json");
        // The ";" separator gives two URIs, which counts as several files.
        assertTrue(DataSourcePaths.isMultipleFileSource(settings, new ArrayList<String>(one), ";", '*'));
    }
}
