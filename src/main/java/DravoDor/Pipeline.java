package DravoDor;

import java.util.ArrayList;
import java.util.List;

/**
 * One source of a chain: it reads the source's rows, joins them to the rows of the sources before
 * it (by its join type and the ON condition of the source before), and hands them to the next. The
 * root keeps the statement's paging: the first row (from 1), the most rows, and the order.
 */
public class Pipeline {
    private final Context context;
    private final QueryStatement statement;
    private final DataSource source;
    private final JoinType join;
    private Pipeline next;
    private int offset = 1;
    private int limit = -1;
    private ExpressionList orderBy = new ExpressionList();
    private int[] directions = new int[0];

    public Pipeline(Context context, QueryStatement statement, DataSource source, JoinType join) {
        this.context = context;
        this.statement = statement;
        this.source = source;
        this.join = join;
    }

    public void setNext(Pipeline next) {
        this.next = next;
    }

    public void setPaging(int offset, int limit, ExpressionList orderBy, int[] directions) {
        this.offset = offset;
        this.limit = limit;
        this.orderBy = orderBy;
        this.directions = directions;
    }

    public int getOffset() {
        return this.offset;
    }

    public int getLimit() {
        return this.limit;
    }

    public ExpressionList getOrderBy() {
        return this.orderBy;
    }

    /** Runs the chain from here; input is the rows of the sources before, null at the root. */
    public void run(Binding binding, int depth, Object input) throws Exception {
        run(binding, depth, (List<Row>) input, null);
    }

    private void run(Binding binding, int depth, List<Row> input, SimpleExpression condition) throws Exception {
        List<Row> rows = this.context.getExecutor().read(this.source, this.statement);
        if (input != null) {
            rows = join(input, rows, (ExpressionBase) condition);
        }
        if (this.next == null) {
            binding.setRows(rows);
        } else {
            this.next.run(binding, depth, rows, this.source.getJoinSpec().getCondition());
        }
    }

    private List<Row> join(List<Row> left, List<Row> right, ExpressionBase condition) throws Exception {
        List<Row> rows = new ArrayList<Row>();
        Column[] rightColumns = right.isEmpty() ? this.context.getExecutor().columnsOf(this.source) : right.get(0).getColumns();
        for (Row l : left) {
            boolean matched = false;
            for (Row r : right) {
                Row row = combine(l, r.getColumns(), r.getValues());
                if (l.getConverter().toBoolean(condition.evaluate(row, null), false)) {
                    rows.add(row);
                    matched = true;
                }
            }
            if (!matched && this.join == JoinType.LEFT) {
                rows.add(combine(l, rightColumns, new Object[rightColumns.length]));
            }
        }
        return rows;
    }

    private static Row combine(Row left, Column[] columns, Object[] values) {
        Column[] c = new Column[left.getColumns().length + columns.length];
        Object[] v = new Object[c.length];
        System.arraycopy(left.getColumns(), 0, c, 0, left.getColumns().length);
        System.arraycopy(columns, 0, c, left.getColumns().length, columns.length);
        System.arraycopy(left.getValues(), 0, v, 0, left.getValues().length);
        System.arraycopy(values, 0, v, left.getValues().length, values.length);
        return new Row(c, v, left.getContext());
    }
}
