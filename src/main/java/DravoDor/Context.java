package DravoDor;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings a statement runs under in the engine, with the engine that runs it; and the order
 * of rows by ORDER BY items (SortedEntryMap over RowValueKey, ties kept in their order).
 */
public class Context {
    private final SelectExecutor executor;

    public Context(SelectExecutor executor) {
        this.executor = executor;
    }

    public SelectExecutor getExecutor() {
        return this.executor;
    }

    /** The tables of the executor's connection. */
    public TableCatalog getCatalog() {
        return new TableCatalog(this.executor.getConnection());
    }

    /** Whether text compares ignoring case; it does not. */
    public boolean isCaseInsensitive() {
        return false;
    }

    /** The key of a row under ORDER BY items. */
    public RowValueKey sortKey(Row row, ExpressionList orderBy) throws Exception {
        RowValueKey key = new RowValueKey(this);
        for (Object o : orderBy) {
            OrderItem item = (OrderItem) o;
            key.add(new ValueBase.SortCell(((ExpressionBase) item.getExpression()).evaluate(row, null),
                    item.getDirection() < 0, item.getNulls()));
        }
        return key;
    }

    /** The rows in the order of the items. */
    public List<Row> sort(List<Row> rows, ExpressionList orderBy) throws Exception {
        if (orderBy.isEmpty()) {
            return rows;
        }
        SortedEntryMap<RowValueKey, List<Row>> map = new SortedEntryMap<RowValueKey, List<Row>>(this);
        for (Row row : rows) {
            map.computeIfAbsent(sortKey(row, orderBy), k -> new ArrayList<Row>()).add(row);
        }
        List<Row> sorted = new ArrayList<Row>();
        for (List<Row> peers : map.values()) {
            sorted.addAll(peers);
        }
        return sorted;
    }
}
