/*
 * Lists the library's type-2 entries whose filename ends in .rsd: each one's config is loaded for
 * its header definition, and a flat string row is built from it, a VIEW or TABLE tag first and
 * then alternating keys and values.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The built-in tables: the built-in .rsd scripts, each as its table type followed by key and value
 * pairs (title, desc and its other:* properties).
 */
public class StandardTables {
    private final ScriptLibrary library;

    public StandardTables(ScriptLibrary library) {
        this.library = library;
    }

    public String[][] getDefinitions() {
        List<String[]> definitions = new ArrayList<String[]>();
        for (PropertyBag pb : this.library.getEntriesOfType(2)) {
            String file = pb.getString("rsb:filename");
            if (!StringUtils.endsWith(file, ".rsd", true)) {
                continue;
            }
            ScriptDefinition d = this.library.loadConfig(this.library.find(file, 2)).header.getDefinition();
            List<String> row = new ArrayList<String>();
            // Any bit of mask 14 set in the parsed methods makes the entry a TABLE; with none set
            // it is a VIEW.
            row.add((BaseMetadataProvider.parseMethods(d.methods) & 14) == 0 ? "VIEW" : "TABLE");
            row.add("title");
            // Cutting the last four characters drops the extension, so orders.rsd gives the title
            // orders.
            row.add(file.substring(0, file.length() - 4));
            row.add("desc");
            row.add(StringUtils.defaultIfNull(d.description, ""));
            for (Map.Entry<String, String> e : d.otherProperties.entrySet()) {
                row.add("other:" + e.getKey());
                row.add(e.getValue());
            }
            definitions.add(row.toArray(new String[0]));
        }
        return definitions.toArray(new String[0][]);
    }
}
