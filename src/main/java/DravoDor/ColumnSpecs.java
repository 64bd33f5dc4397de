package DravoDor;

import java.util.List;

/**
 * The columns of a JSON table script (its outputs), under the names JsonTableBase reads them by.
 */
public class ColumnSpecs extends ColumnMapping {
    public ColumnSpecs(List<PropertyBag> header) {
        super(header);
    }

    /** The columns of the script that runs the request, or none. */
    public static ColumnSpecs of(Request request) {
        ScriptHeader header = request instanceof RsbCallContext ? ((RsbCallContext) request).getHeader() : null;
        return new ColumnSpecs(header == null ? new java.util.ArrayList<PropertyBag>() : header.getParameters());
    }

    public int getColumnCount() {
        return size();
    }

    public String getColumnName(int i) {
        return getName(i);
    }

    public int getColumnType(int i) {
        return getType(i);
    }

    public String getColumnAttribute(int i, String name) {
        return getAttribute(i, name);
    }

    /** The columns for a WHERE push-down, as getFilter. */
    public ColumnCollection getSelect() {
        return getFilter();
    }
}
