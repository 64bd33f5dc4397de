package DravoDor;

import java.sql.Types;
import java.util.List;
import java.util.Vector;

/**
 * The local SQL engine: prepares a parsed statement and runs it. A SELECT evaluates its WHERE
 * condition and its select list on each row of its source, and gives the rows that pass.
 */
public class StatementEngine {
    private final DriverConnection connection;

    public StatementEngine(DriverConnection connection) {
        this.connection = connection;
    }

    public BaseContext prepare(ParseOptions options) {
        return new BaseContext(options);
    }

    public ConnectionContext2 execute(BaseContext context, ColumnList parameters, int flags) throws Exception {
        Input statement = context.getOptions().getQuery().getStatement();
        if (statement instanceof PagingSpec) {
            return select((PagingSpec) statement, context.getOptions());
        }
        if (statement instanceof ExecStatement) {
            return exec((ExecStatement) statement, context.getOptions());
        }
        throw ErrorFactory.create(ErrorCategory.STMT, "The statement is not supported.");
    }

    private ConnectionContext2 select(PagingSpec select, ParseOptions options) throws Exception {
        EvalContext eval = new EvalContext(this.connection.getSettings(), this.connection.getFunctions());
        Column[] sourceColumns = new Column[0];
        List<Object[]> sourceRows = new Vector<Object[]>();
        if (select.getTable() != null) {
            Vector rows = runQuery(options.getQuery(), "GET", new Session2());
            sourceColumns = columnsOf(select.getTable().getTableName() + ".rsd", rows);
            sourceRows = valuesOf(sourceColumns, rows);
        } else {
            sourceRows.add(new Object[0]);
        }

        List<ExpressionBase> list = select.getSelectList();
        Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
        for (Object[] values : sourceRows) {
            Row row = new Row(sourceColumns, values, eval);
            if (select.getWhere() != null && !row.getConverter().toBoolean(select.getWhere().evaluate(row, null), false)) {
                continue;
            }
            Vector<Object> out = new Vector<Object>();
            if (select.isSelectAll()) {
                for (Object v : values) {
                    out.add(v);
                }
            }
            for (ExpressionBase e : list) {
                out.add(e.evaluate(row, null));
            }
            rows.add(out);
        }

        int all = select.isSelectAll() ? sourceColumns.length : 0;
        Column[] columns = new Column[all + list.size()];
        System.arraycopy(sourceColumns, 0, columns, 0, all);
        Row typeRow = new Row(sourceColumns, sourceRows.isEmpty() ? new Object[sourceColumns.length] : sourceRows.get(0), eval);
        for (int i = 0; i < list.size(); i++) {
            ValueType type = list.get(i).getReturnType(typeRow);
            if (type == null || type.sqlType == Types.NULL) {
                type = ValueType.STRING;
                for (Vector<Object> r : rows) {
                    if (r.get(all + i) != null) {
                        type = ValueType.of(r.get(all + i));
                        break;
                    }
                }
            }
            columns[all + i] = new Column(select.getNames().get(i), type.sqlType, type.size > 0 ? type.size : 2000);
        }
        return new ResultFactory(this.connection, options).setData(columns, rows).build();
    }

    /** Runs the procedure's script with its arguments; the rows are typed by its outputs. */
    private ConnectionContext2 exec(ExecStatement exec, ParseOptions options) throws Exception {
        String name = exec.getTable().getTableName();
        List<PropertyBag> header = header(name + ".rsb");
        List<String> inputs = new Vector<String>();
        for (PropertyBag row : header) {
            if ("INPUT".equalsIgnoreCase(row.getString("info:type"))) {
                inputs.add(row.getString("info:name"));
            }
        }
        Session2 input = new Session2();
        Row empty = new Row(new EvalContext(this.connection.getSettings(), this.connection.getFunctions()));
        for (int i = 0; i < exec.getArguments().size(); i++) {
            String argName = exec.getArgumentNames().get(i);
            if (argName == null) {
                if (i >= inputs.size()) {
                    throw ErrorFactory.create(ErrorCategory.RSB, "Too many arguments for the procedure [{0}].", name);
                }
                argName = inputs.get(i);
            }
            Object value = exec.getArguments().get(i).evaluate(empty, null);
            input.put(argName, empty.getConverter().toText(value));
        }
        Vector rows = runQuery(options.getQuery(), "EXEC", input);
        Column[] columns = columnsOf(name + ".rsb", rows);
        Vector<Vector<Object>> data = new Vector<Vector<Object>>();
        for (Object[] values : valuesOf(columns, rows)) {
            data.add(new Vector<Object>(java.util.Arrays.asList(values)));
        }
        return new ResultFactory(this.connection, options).setData(columns, data).build();
    }

    /** The rows of the query's script, through the query operation (and its licence check). */
    private Vector runQuery(NodeWrapper query, String method, Session2 input) throws AuthException {
        java.util.Map<String, Object> objects = new java.util.HashMap<String, Object>();
        objects.put("connection", this.connection);
        objects.put("query", query);
        objects.put("method", method);
        SessionHolder holder = new SessionHolder(this.connection, method, input, (h, row) -> { }, objects);
        return holder.runOperation(this.connection.getRegistry().getOperation("query"), input);
    }

    private List<PropertyBag> header(String file) {
        ResourceConfig resource = this.connection.findConfig(this.connection.getRoot(), this.connection.getScope(), file, false);
        return resource == null ? new Vector<PropertyBag>() : resource.config.header.getParameters();
    }

    /** The script's output columns as its header types them, else the attributes of its rows as text. */
    private Column[] columnsOf(String file, Vector rows) {
        List<Column> columns = new Vector<Column>();
        String table = file.substring(0, file.lastIndexOf('.'));
        for (PropertyBag row : header(file)) {
            if ("OUTPUT".equalsIgnoreCase(row.getString("info:type"))) {
                int type = MetaUtils.getTypeId(row.getString("info:datatype"));
                int size = StringUtils.toInt(row.getString("info:columnsize"), 2000);
                boolean key = StringUtils.toBoolean(row.getString("info:iskey"), false);
                columns.add(new Column(columns.size(), null, null, table, row.getString("info:name"), type, 0, size,
                        StringUtils.toInt(row.getString("info:precision"), size), StringUtils.toInt(row.getString("info:scale"), 0),
                        false, false, false, StringUtils.toBoolean(row.getString("info:isnullable"), !key),
                        StringUtils.toBoolean(row.getString("info:isreadonly"), false), key, false,
                        row.getString("info:description"), null, null));
            }
        }
        if (columns.isEmpty()) {
            java.util.Set<String> names = new java.util.LinkedHashSet<String>();
            for (Object r : rows) {
                names.addAll(((Session2) r).getKeys());
            }
            for (String n : names) {
                columns.add(new Column(n, Types.VARCHAR, 2000));
            }
        }
        return columns.toArray(new Column[0]);
    }

    private List<Object[]> valuesOf(Column[] columns, Vector rows) {
        ValueConverter converter = new ValueConverter();
        List<Object[]> result = new Vector<Object[]>();
        for (Object r : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                Vector v = ((Session2) r).getValues(columns[i].getName(), false);
                String text = v == null ? null : String.join(",", v);
                values[i] = text == null || (text.isEmpty() && columns[i].getDataType() != Types.VARCHAR)
                        ? null : converter.convert(text, columns[i].getDataType(), columns[i].getScale());
            }
            result.add(values);
        }
        return result;
    }
}
