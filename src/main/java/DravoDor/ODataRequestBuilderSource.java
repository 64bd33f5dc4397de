package DravoDor;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The rows a batch of OData requests gives: the writer fills the rows; the column list holds the
 * columns the writes add.
 */
public class ODataRequestBuilderSource {
    private final List<Vector> written = new ArrayList<Vector>();
    private final List columns = new ArrayList();
    private ResultWriter writer;

    public ResultWriter createWriter() {
        this.writer = new ResultWriter(this.written);
        return this.writer;
    }

    /** The columns added by the writes. */
    public List getColumns() {
        return this.columns;
    }

    /** The rows written. */
    public List<Vector> getWritten() {
        return this.written;
    }

    public ResultWriter getWriter() {
        return this.writer;
    }
}
