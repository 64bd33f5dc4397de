package DravoDor;

/**
 * A table named in a statement: catalog, schema and table name, with its alias, the join to the
 * next source, and for a derived table its select (the subquery) and that select's source.
 */
public class DataSource {
    private final String catalog;
    private final String schema;
    private final String tableName;
    private String alias;
    private JoinSpec join;
    private DataSource from;
    private ColumnRef columnRef;
    private final JoinHint joinHint = new JoinHint();

    private DataSource(String catalog, String schema, String tableName) {
        this.catalog = catalog;
        this.schema = schema;
        this.tableName = tableName;
    }

    /** A builder of a table by its name alone. */
    public static Builder builderFor(String tableName) {
        return new Builder(null, null, tableName);
    }

    public static Builder builder(String catalog, String schema, String tableName) {
        return new Builder(catalog, schema, tableName);
    }

    public String getCatalog() {
        return this.catalog;
    }

    public String getSchema() {
        return this.schema;
    }

    public String getTableName() {
        return this.tableName;
    }

    public String getName() {
        return this.tableName;
    }

    /** A source named by a dotted path: [catalog.][schema.]table. */
    public static DataSource fromPath(String path) {
        String[] parts = path.split("\\.", -1);
        int n = parts.length;
        return builder(n > 2 ? parts[n - 3] : null, n > 1 ? parts[n - 2] : null, parts[n - 1]).build();
    }

    /** Its dotted path, or "" for a derived table. */
    public String getPath() {
        return this.tableName == null ? "" : (this.catalog == null ? "" : this.catalog + ".") + (this.schema == null ? "" : this.schema + ".") + this.tableName;
    }

    /** The alias, or the table name when it has none. */
    public String getAlias() {
        return this.alias != null ? this.alias : this.tableName;
    }

    public JoinSpec getJoin() {
        return this.join;
    }

    public JoinSpec getJoinSpec() {
        return this.join;
    }

    public boolean hasJoin() {
        return this.join != null;
    }

    /** Whether it is a derived table: (SELECT ...) alias. */
    public boolean isSubquery() {
        return this.from != null || (this.columnRef != null && this.tableName == null);
    }

    /** The source of its subquery. */
    public DataSource getSelect() {
        return this.from;
    }

    public boolean hasChild() {
        return this.from != null;
    }

    public DataSource getChild() {
        return this.from;
    }

    public boolean hasSubquery() {
        return this.columnRef != null;
    }

    /** The query read with it: a derived table's select, or a subquery of its condition on the same table. */
    public ColumnRef getSubquery() {
        return this.columnRef;
    }

    /** Whether its rows may be read once for every place the query names it (a merge join). */
    public JoinHint getJoinHint() {
        return this.tableName == null ? null : this.joinHint;
    }

    /** Builds a DataSource. */
    public static class Builder {
        private final String catalog;
        private final String schema;
        private final String tableName;
        private String alias;
        private JoinSpec join;
        private DataSource from;
        private ColumnRef columnRef;

        Builder(String catalog, String schema, String tableName) {
            this.catalog = catalog;
            this.schema = schema;
            this.tableName = tableName;
        }

        public Builder withAlias(String alias) {
            this.alias = alias;
            return this;
        }

        public Builder withJoins(JoinSpec join) {
            this.join = join;
            return this;
        }

        public Builder withFrom(DataSource from) {
            this.from = from;
            return this;
        }

        public Builder withColumnRef(ColumnRef columnRef) {
            this.columnRef = columnRef;
            return this;
        }

        public Builder withPartition(PartitionSpec partition) {
            return this;
        }

        public Builder withScope(StorageScope scope) {
            return this;
        }

        public Builder withIndexHint(IndexHint hint) {
            return this;
        }

        public DataSource build() {
            DataSource ds = new DataSource(this.catalog, this.schema, this.tableName);
            ds.alias = this.alias;
            ds.join = this.join;
            ds.from = this.from;
            ds.columnRef = this.columnRef;
            return ds;
        }
    }

    /** The merge-join hint of a source. */
    public static class JoinHint {
        public boolean enabled = true;
    }
}
