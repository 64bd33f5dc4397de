package DravoDor;

import java.util.List;
import java.util.Vector;

/**
 * The VALUES rows of an INSERT as a source of rows: its columns are named as the INSERT names them
 * (else C1, C2 ...) and typed by the first row's values.
 */
public class ValuesList extends ColumnRef {
    private final List<List<ExpressionBase>> rows;
    private final List<String> names;

    public ValuesList(ParentNode owner, List<List<ExpressionBase>> rows, List<String> names) {
        super(owner);
        this.rows = rows;
        this.names = names;
    }

    @Override
    public SimpleExpression getExpression() {
        return null;
    }

    /** The values of the first row. */
    @Override
    public ExpressionList getArguments() {
        ExpressionList values = new ExpressionList();
        values.addAll(this.rows.get(0));
        return values;
    }

    /** The rows, each value evaluated with the parameters. */
    public EngineResult read(DriverConnection connection, ColumnList parameters) throws Exception {
        EvalContext eval = new EvalContext(connection.getSettings(), connection.getFunctions());
        eval.setParameters(parameters);
        Row row = new Row(eval);
        Vector<Vector<Object>> data = new Vector<Vector<Object>>();
        for (List<ExpressionBase> exprs : this.rows) {
            Vector<Object> values = new Vector<Object>();
            for (ExpressionBase e : exprs) {
                values.add(e.evaluate(row, null));
            }
            data.add(values);
        }
        Column[] columns = new Column[this.rows.get(0).size()];
        for (int i = 0; i < columns.length; i++) {
            Object first = data.get(0).get(i);
            columns[i] = new Column(i < this.names.size() ? this.names.get(i) : "C" + (i + 1),
                    first == null ? java.sql.Types.VARCHAR : ValueType.of(first).sqlType);
        }
        return new ResultFactory(connection, null).setData(columns, data).build();
    }
}
