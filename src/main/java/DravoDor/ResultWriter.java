package DravoDor;

import java.util.List;
import java.util.Vector;

/**
 * Writes result rows to the rows of a source: the columns once, then a row a call.
 */
public class ResultWriter {
    private final List<Vector> rows;
    private Column[] columns;

    public ResultWriter(List<Vector> rows) {
        this.rows = rows;
    }

    public Column[] getColumns() {
        return this.columns;
    }

    public void setColumns(Column[] columns) {
        this.columns = columns;
    }

    public void writeRow(Vector values) {
        this.rows.add(values);
    }
}
