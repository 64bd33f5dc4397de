package DravoDor;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * LAST_VALUE(value) OVER ([PARTITION BY ...] [ORDER BY ...]): the value on the last row of the
 * row's frame (LastIndexAccess). The frame is the partition, up to the row's last peer when the
 * window is ordered. The values are worked out for all rows before any is read.
 */
public class WindowCall extends ExpressionBase {
    private final String name;
    private final ExpressionBase argument;
    private final List<ExpressionBase> partitionBy = new ArrayList<ExpressionBase>();
    private ExpressionList orderBy = new ExpressionList();
    private final Map<Row, Object> values = new IdentityHashMap<Row, Object>();

    private WindowCall(String name, ExpressionBase argument) {
        this.name = name;
        this.argument = argument;
    }

    /** The window after OVER. */
    static WindowCall parse(Tokenizer p, String name, List<ExpressionBase> args) {
        if (!name.equalsIgnoreCase("LAST_VALUE")) {
            throw p.error("Unknown window function " + name + ".");
        }
        if (args.size() != 1) {
            throw p.error("LAST_VALUE takes 1 argument.");
        }
        WindowCall call = new WindowCall(name, args.get(0));
        p.expect("(");
        if (p.accept("PARTITION")) {
            p.expect("BY");
            do {
                call.partitionBy.add(ExpressionParser.parse(p));
            } while (p.accept(","));
        }
        if (p.accept("ORDER")) {
            p.expect("BY");
            call.orderBy = SelectStatement.orderItems(p);
        }
        p.expect(")");
        return call;
    }

    /** Works out the value of every row. */
    public void prepare(List<Row> rows, Context context) throws Exception {
        Map<RowValueKey, List<Row>> partitions = new LinkedHashMap<RowValueKey, List<Row>>();
        for (Row row : rows) {
            RowValueKey key = new RowValueKey(context);
            for (ExpressionBase e : this.partitionBy) {
                key.add(new ValueBase.SortCell(e.evaluate(row, null), false, null));
            }
            partitions.computeIfAbsent(key, k -> new ArrayList<Row>()).add(row);
        }
        LastIndexAccess access = new LastIndexAccess(null, null, context);
        for (List<Row> partition : partitions.values()) {
            List<Row> sorted = context.sort(partition, this.orderBy);
            int end = 0;
            for (int i = 0; i < sorted.size(); i++) {
                while (end <= i || (end < sorted.size() && !this.orderBy.isEmpty()
                        && context.sortKey(sorted.get(end), this.orderBy).compareWith(context.sortKey(sorted.get(i), this.orderBy), context) == 0)) {
                    end++;
                }
                List<Row> frame = this.orderBy.isEmpty() ? sorted : sorted.subList(0, end);
                this.values.put(sorted.get(i), access.evaluate(frame, this.argument));
            }
        }
    }

    @Override
    public Object evaluate(Row row, EngineResult source) throws Exception {
        if (!this.values.containsKey(row)) {
            throw ErrorFactory.create(ErrorCategory.SQL, "The window function {0} is not allowed here.", this.name);
        }
        return this.values.get(row);
    }

    @Override
    public ValueType getReturnType(Row row) throws Exception {
        return this.argument.getReturnType(row);
    }
}
