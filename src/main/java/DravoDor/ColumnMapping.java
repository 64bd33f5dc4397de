package DravoDor;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns of a table script as its header gives them (its outputs): name, SQL type and the
 * other:* attributes (other:xPath, other:valueformat, other:filter, ...).
 */
public class ColumnMapping {
    private final List<PropertyBag> columns = new ArrayList<PropertyBag>();

    public ColumnMapping(List<PropertyBag> header) {
        for (PropertyBag row : header) {
            if ("OUTPUT".equalsIgnoreCase(row.getString("info:type"))) {
                this.columns.add(row);
            }
        }
    }

    /** The columns of the script that runs the request, or none. */
    public static ColumnMapping of(Request request) {
        ScriptHeader header = request instanceof RsbCallContext ? ((RsbCallContext) request).getHeader() : null;
        return new ColumnMapping(header == null ? new ArrayList<PropertyBag>() : header.getParameters());
    }

    public int size() {
        return this.columns.size();
    }

    public String getName(int i) {
        return this.columns.get(i).getString("info:name");
    }

    /** The java.sql.Types code of the column's datatype. */
    public int getType(int i) {
        return MetaUtils.getTypeId(this.columns.get(i).getString("info:datatype"));
    }

    public String getAttribute(int i, String name) {
        return this.columns.get(i).getString(name);
    }

    /**
     * The columns with their other:* attributes as properties, when one of them says how a WHERE
     * condition on it goes to the request (other:filter); else null.
     */
    public ColumnCollection getFilter() {
        boolean filter = false;
        Column[] result = new Column[this.columns.size()];
        for (int i = 0; i < result.length; i++) {
            PropertyBag c = this.columns.get(i);
            List<String> properties = new ArrayList<String>();
            for (String key : c.getKeys("other:*")) {
                properties.add(key);
                properties.add(c.getString(key));
                filter |= key.equalsIgnoreCase("other:filter");
            }
            result[i] = new Column(i, null, null, null, getName(i), getType(i), 0, 2000, 2000, 0, false, false, false, true,
                    false, StringUtils.toBoolean(c.getString("info:iskey"), false), false, c.getString("info:description"), null, properties);
        }
        return filter ? new ColumnCollection(result) : null;
    }
}
