package DravoDor;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table of the connection as a row of text values: name, and the script header's values (other:uri, ...).
 */
public class TableRow {
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public String getValue(String name) {
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    public void setValue(String name, String value) {
        values.put(name, value);
    }
}
