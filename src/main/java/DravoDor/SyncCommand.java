package DravoDor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One statement of a sync block: an INSERT of an after image, a DELETE of a before image, or an
 * UPDATE of a before image to its after image. Every value is a parameter.
 */
public class SyncCommand {
    public final List<InputParameter> parameters = new ArrayList<InputParameter>();
    private final String table;
    private final Map<String, String> before;
    private final Map<String, String> after;
    private final Map<String, String> types;

    /** before or after is null for an INSERT or a DELETE; types are the type names of columns that give one. */
    public SyncCommand(String table, Map<String, String> before, Map<String, String> after, Map<String, String> types) {
        this.table = table;
        this.before = before;
        this.after = after;
        this.types = types;
    }

    public String getTable() {
        return this.table;
    }

    /** The statement in the dialect; its parameters are filled anew. */
    public String toSql(SqlDialect dialect) {
        this.parameters.clear();
        StringBuilder sql = new StringBuilder();
        if (this.before == null) {
            StringBuilder values = new StringBuilder();
            sql.append("INSERT INTO ").append(dialect.quote(this.table)).append(" (");
            for (Map.Entry<String, String> e : this.after.entrySet()) {
                sql.append(values.length() > 0 ? ", " : "").append(dialect.quote(e.getKey()));
                values.append(values.length() > 0 ? ", " : "").append(parameter("a", e));
            }
            return sql.append(") VALUES (").append(values).append(")").toString();
        }
        if (this.after == null) {
            sql.append("DELETE FROM ").append(dialect.quote(this.table));
        } else {
            sql.append("UPDATE ").append(dialect.quote(this.table)).append(" SET ");
            int i = 0;
            for (Map.Entry<String, String> e : this.after.entrySet()) {
                sql.append(i++ > 0 ? ", " : "").append(dialect.quote(e.getKey())).append(" = ").append(parameter("a", e));
            }
        }
        int i = 0;
        for (Map.Entry<String, String> e : this.before.entrySet()) {
            sql.append(i++ > 0 ? " AND " : " WHERE ").append(dialect.quote(e.getKey())).append(" = ").append(parameter("b", e));
        }
        return sql.toString();
    }

    private String parameter(String image, Map.Entry<String, String> column) {
        String name = "@" + image + (this.parameters.size() + 1);
        this.parameters.add(new InputParameter(name, this.types.get(column.getKey()), column.getValue()));
        return name;
    }

    /** The parsed statement (in the SQL dialect). */
    public Input getNode() {
        return NodeWrapper.parse(toSql(SqlDialect.forName("SQL"))).getStatement();
    }
}
