package DravoDor;

import java.sql.Types;
import java.util.List;
import java.util.Vector;

/**
 * The local SQL engine: prepares a parsed statement and runs it. A SELECT evaluates its WHERE
 * condition and its select list on each row of its source (the rows the connection's metadata
 * provider gives for its table), and gives the rows that pass; an EXEC is the provider's to run.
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
        ConnectionContext2 routed = StatementRouter.execute(this.connection, context, parameters);
        if (routed != null) {
            return routed;
        }
        if (statement instanceof PagingSpec) {
            return select((PagingSpec) statement, context.getOptions(), parameters);
        }
        if (statement instanceof ExecStatement) {
            ExecStatement exec = (ExecStatement) statement;
            exec.setSignature(new ProcedureSignature(this.connection.getProvider().getProcedureColumns(null, null,
                    exec.getTable().getTableName())));
            return this.connection.getProvider().execute(new ContextWrapper(this.connection, context.getOptions()), parameters, 0);
        }
        if (statement instanceof DataChangeStatement) {
            return ((DataChangeStatement) statement).run(this.connection, context, parameters);
        }
        if (statement instanceof TableCommand) {
            return this.connection.getProvider().execute(new ContextWrapper(this.connection, context.getOptions()), parameters, 0);
        }
        throw ErrorFactory.create(ErrorCategory.STMT, "The statement is not supported.");
    }

    private ConnectionContext2 select(PagingSpec select, ParseOptions options, ColumnList parameters) throws Exception {
        EvalContext eval = new EvalContext(this.connection.getSettings(), this.connection.getFunctions());
        eval.setParameters(parameters);
        Column[] sourceColumns = new Column[0];
        List<Object[]> sourceRows = new Vector<Object[]>();
        if (select.getTable() != null) {
            ConnectionContext2 source = StatementRouter.source(this.connection, options, parameters);
            if (source == null) {
                throw ErrorFactory.create(ErrorCategory.RSB, "Invalid object name '{0}'.", select.getTable().getTableName());
            }
            sourceColumns = source.getColumns();
            while (source.next()) {
                Object[] values = new Object[sourceColumns.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = source.getValue(i);
                }
                sourceRows.add(values);
            }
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
}
