package DravoDor;

import java.util.Vector;

/**
 * The operation that runs a query's script: the .rsd script of the table a query reads, or the
 * .rsb script of the procedure it executes, for the request's method and on its inputs. Each row
 * the script gives is pushed as a row of the request. The rows are also kept as the saved feed
 * rsbcache://local/mem/name.
 */
public abstract class BaseRequestHandler implements Authenticator {
    protected RequestContext connection;

    @Override
    public String getName() {
        return "query";
    }

    /** Takes the connection of the request. */
    protected void prepare(Request request) throws AuthException {
        this.connection = (RequestContext) request.getAttribute("connection");
    }

    protected void run(final Request request) throws AuthException {
        NodeWrapper query = (NodeWrapper) request.getAttribute("query");
        String name = query.getTarget().getTableName();
        boolean procedure = query.getStatement() instanceof ExecStatement;
        // The script the metadata provider runs the statement with: the table's or procedure's own, or
        // a system script that serves it (sys_data.rsd, sys_call.rsd).
        Object script = request.getAttribute("script");
        String file = script != null ? new java.io.File(script.toString()).getName() : name + (procedure ? ".rsb" : ".rsd");
        ResourceConfig resource = this.connection.findConfig(this.connection.getRoot(), this.connection.getScope(), file, false);
        if (resource == null) {
            throw ErrorFactory.create(ErrorCategory.RSB, "Invalid object name '{0}'.", name);
        }
        // The script's operations see the statement and the script they run for.
        java.util.Map<String, Object> objects = new java.util.HashMap<String, Object>();
        objects.put("query", query);
        objects.put("script", file);
        final QueryRunner item = (QueryRunner) request.getInputItem();
        final Vector<Session2> rows = new Vector<Session2>();
        SessionHolder holder = new SessionHolder((DriverConnection) this.connection, (String) request.getAttribute("method"),
                ((QueryRunner) request.getProperties()).getNode(), (h, row) -> {
                    rows.add(row);
                    item.getNode().copyFrom(row, true);
                    request.push();
                }, objects);
        holder.run(resource.config, resource.entry.name);
        ((DriverConnection) this.connection).getFeedCache().put("rsbcache://local/mem/" + name, rows);
    }
}
