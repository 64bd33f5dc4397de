package DravoDor;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The request names of the columns a WHERE clause sends, read from each column's other:filter:
 * entries separated by ";", each "name:operators" with the SQL operators it takes separated by
 * "," ("=" when none is given). The name is a query parameter, "header-Name" a header, or "{name}"
 * a placeholder of the URI. For example other:filter="city:=,<>;header-X-City:=".
 */
public class MappingBuilder {
    private final List<Column> columns = new ArrayList<Column>();

    public MappingBuilder(Column column) {
        add(column);
    }

    public void add(Column column) {
        this.columns.add(column);
    }

    public boolean contains(Column column) {
        return this.columns.contains(column);
    }

    public void clear() {
        this.columns.clear();
    }

    /** The names the column's value goes to with the operator ("<>" for not equal); empty when none. */
    public Vector<String> getParamNames(String columnName, String operator) {
        Vector<String> names = new Vector<String>();
        for (Column column : this.columns) {
            if (!column.getName().equalsIgnoreCase(columnName) || StringUtils.isEmpty(column.getProperty("other:filter"))) {
                continue;
            }
            for (String entry : StringUtils.split(column.getProperty("other:filter"), true, ";")) {
                int colon = entry.lastIndexOf(':');
                String name = (colon < 0 ? entry : entry.substring(0, colon)).trim();
                String ops = colon < 0 ? "=" : entry.substring(colon + 1);
                for (String op : StringUtils.split(ops.isEmpty() ? "=" : ops, true, ",")) {
                    if (op.replace("!=", "<>").equalsIgnoreCase(operator) && !names.contains(name)) {
                        names.add(name);
                    }
                }
            }
        }
        return names;
    }

    /** The value as the request takes it: as the WHERE clause gives it, "" for none. */
    public String formatValue(String columnName, String value) {
        return value == null ? "" : value;
    }
}
