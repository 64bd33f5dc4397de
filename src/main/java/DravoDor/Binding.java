package DravoDor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * What a plan runs on: its statement, the sources of each level (a source and those it joins), and
 * the rows the run gives.
 */
public class Binding {
    private final SelectStatement query;
    private final Hashtable<Integer, List<DataSource>> paths = new Hashtable<Integer, List<DataSource>>();
    private boolean enabled;
    private List<Row> rows;

    public Binding(SelectStatement query) {
        this.query = query;
    }

    public SelectStatement getQuery() {
        return this.query;
    }

    public void setPaths(int depth, List<DataSource> paths) {
        this.paths.put(depth, paths);
    }

    /** The sources of the level: each path and the sources it joins, in order. */
    public List<DataSource> getSources(int depth) {
        List<DataSource> sources = new ArrayList<DataSource>();
        for (DataSource ds : this.paths.getOrDefault(depth, new ArrayList<DataSource>())) {
            for (DataSource s = ds; s != null; s = s.hasJoin() ? s.getJoin().getSource() : null) {
                sources.add(s);
            }
        }
        return sources;
    }

    /** Whether the run completed. */
    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<Row> getRows() {
        return this.rows;
    }

    public void setRows(List<Row> rows) {
        this.rows = rows;
    }
}
