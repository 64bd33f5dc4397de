/*
 * Evaluates a SELECT in memory over rows read from its sources. run sets up a query context and a
 * self-subquery rewrite of the FROM, then calls execute. execute resolves derived tables and
 * drives SelectNode and PipelineOperator over a Binding, then filters, groups, applies windows,
 * sorts, pages and projects the rows. read gives the rows of one source and records that source's
 * qualified columns in an identity map, which columnsOf and joinedColumns consult. Table reads may
 * be split into time-range chunks or served from the query context's cache.
 */
package DravoDor;

import java.sql.Types;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Runs a SELECT in the engine: resolves the columns of derived tables (SubqueryResolver), reads and
 * joins its sources through the plan (SelectNode, PipelineOperator, Pipeline), then WHERE, GROUP BY
 * with its aggregates, HAVING, windows, ORDER BY, OFFSET and LIMIT, and the select list.
 */
public class SelectExecutor {
    private final DriverConnection connection;
    private final ColumnList parameters;
    /**
     * Built over this executor; it also sorts the rows and backs the group keys.
     */
    private final Context context = new Context(this);
    /**
     * Identity-keyed, so two equal but distinct DataSource objects keep separate column arrays;
     * read fills it.
     */
    private final Map<DataSource, Column[]> columns = new IdentityHashMap<DataSource, Column[]>();
    /**
     * Null until run is called. read consults the cache only when this is set, so execute called
     * directly, as firstColumn does, reads tables without the cache.
     */
    private QueryContext query;

    public SelectExecutor(DriverConnection connection, ParseOptions options, ColumnList parameters) {
        this.connection = connection;
        this.parameters = parameters;
    }

    DriverConnection getConnection() {
        return this.connection;
    }

    /** The result of the select. */
    public EngineResult run(SelectStatement select, ParseOptions options) throws Exception {
        // A new query context is made for each run, so its caches last for this one select.
        this.query = new QueryContext(new BaseContext(options, this.connection, this.parameters), options, this.parameters, null, null);
        // Only a select with a FROM is rewritten and planned for merge joins, and the rewritten
        // FROM is put in place before prepareMergeJoin sees the select.
        if (select.getFrom() != null) {
            select.setFrom(withSubquery(select));
            this.query.prepareMergeJoin(select, new NodeFactory());
        }
        Object[] result = execute(select);
        return new ResultFactory(this.connection, options).setData((Column[]) result[0], (Vector) result[1]).build();
    }

    /** The values of the first column of the select's rows. */
    public List<Object> firstColumn(SelectStatement select) throws Exception {
        List<Object> values = new ArrayList<Object>();
        // Calls execute directly, so run's query context and FROM rewrite do not apply here; each
        // row's first value is taken.
        for (Object row : (Vector) execute(select)[1]) {
            values.add(((Vector) row).get(0));
        }
        return values;
    }

    /** The columns and the rows (Vectors) of the select. */
    Object[] execute(SelectStatement select) throws Exception {
        // One evaluation context serves every row of this select and carries the bound parameters
        // and the engine context.
        EvalContext eval = new EvalContext(this.connection.getSettings(), this.connection.getFunctions());
        eval.setParameters(this.parameters);
        eval.setEngine(this.context);
        List<Row> rows = new ArrayList<Row>();
        Pipeline root = null;
        // Without a FROM there is one empty row, so a FROM-less select yields one row.
        if (select.getFrom() == null) {
            rows.add(new Row(eval));
        } else {
            List<Exception> errors = new ArrayList<Exception>();
            // Errors from resolving derived-table columns are collected, and the first one is
            // thrown before any source is read.
            new SubqueryResolver(null, errors).visit(select, null, ScopeContext.create(select));
            if (!errors.isEmpty()) {
                throw errors.get(0);
            }
            Binding binding = new Binding(select);
            PipelineOperator operator = new PipelineOperator(this.context, new NodeFactory(), binding);
            new SelectNode(this.context, select, operator).execute(binding);
            root = operator.getResult();
            // The binding's rows are wrapped again with this select's evaluation context.
            for (Row r : binding.getRows()) {
                rows.add(new Row(r.getColumns(), r.getValues(), eval));
            }
        }
        // WHERE runs on the combined rows after the join; a null WHERE keeps every row.
        rows = filter(rows, select.getWhere());

        ExpressionList items = select.getSelectList();
        // The source columns come from the first row. With no rows, they are rebuilt from the
        // columns recorded for each source of the join chain, or are empty when there is no FROM.
        Column[] source = rows.isEmpty() ? (root == null ? new Column[0] : joinedColumns(select.getFrom())) : rows.get(0).getColumns();
        // Grouping happens when there is a GROUP BY, a select item whose own expression is an
        // aggregate, or a HAVING.
        if (!select.getGroupBy().isEmpty() || hasAggregate(items) || select.getHaving() != null) {
            Map<RowValueKey, List<Row>> groups = new LinkedHashMap<RowValueKey, List<Row>>();
            for (Row row : rows) {
                // The key holds the GROUP BY values, and the LinkedHashMap keeps groups in
                // first-seen order. For example, rows with g values 1, 2, 1 give two groups, 1
                // then 2.
                RowValueKey key = new RowValueKey(this.context);
                for (Object e : select.getGroupBy()) {
                    key.add(new ValueBase.SortCell(((ExpressionBase) e).evaluate(row, null), false, null));
                }
                groups.computeIfAbsent(key, k -> new ArrayList<Row>()).add(row);
            }
            // With no GROUP BY and no input rows, one empty group is still made, so an aggregate
            // over an empty table yields one row. With a GROUP BY and no rows, there are no
            // groups.
            if (groups.isEmpty() && select.getGroupBy().isEmpty()) {
                groups.put(new RowValueKey(this.context), new ArrayList<Row>());
            }
            rows = new ArrayList<Row>();
            for (List<Row> group : groups.values()) {
                // Each group becomes one row with its first member's values, or all nulls for an
                // empty group, and with the group's rows attached.
                Row row = new Row(source, group.isEmpty() ? new Object[source.length] : group.get(0).getValues(), eval);
                row.setGroup(group);
                rows.add(row);
            }
            // HAVING then filters the group rows.
            rows = filter(rows, select.getHaving());
        }
        // Window calls are prepared over the full row list after grouping and HAVING, before
        // sorting and paging.
        for (Object item : items) {
            if (((SelectItem) item).getExpression() instanceof WindowCall) {
                ((WindowCall) ((SelectItem) item).getExpression()).prepare(rows, this.context);
            }
        }

        ExpressionList orderBy = new ExpressionList();
        // ORDER BY comes from the plan's root when there was a FROM and from the select otherwise.
        // Each item passes through byName and keeps its direction, null placement and limit.
        for (Object o : root != null ? root.getOrderBy() : select.getOrderBy()) {
            OrderItem item = (OrderItem) o;
            orderBy.add(new OrderItem(byName(item.getExpression(), items, source), item.getDirection(), item.getNulls(), item.getLimit()));
        }
        rows = this.context.sort(rows, orderBy);
        // Offsets are one-based, so the first index is the offset minus one. For example, an
        // offset of 3 and a limit of 2 over 10 rows give subList(2, 4). A FROM-less select without
        // OFFSET starts at 0.
        int first = root != null ? root.getOffset() - 1 : select.getOffset() == null ? 0 : select.getOffset() - 1;
        int limit = root != null ? root.getLimit() : select.getLimit();
        // Math.min keeps both ends inside the list, and a negative limit takes every remaining
        // row. For example, 10 rows with first 8 and limit 5 give subList(8, 10).
        rows = rows.subList(Math.min(first, rows.size()), limit < 0 ? rows.size() : Math.min(rows.size(), first + limit));

        // With SELECT *, every source column comes first, followed by each select-list value.
        int all = select.isSelectAll() ? source.length : 0;
        Vector<Vector<Object>> out = new Vector<Vector<Object>>();
        for (Row row : rows) {
            Vector<Object> values = new Vector<Object>();
            for (int i = 0; i < all; i++) {
                values.add(row.getValues()[i]);
            }
            for (Object e : items) {
                values.add(((ExpressionBase) e).evaluate(row, null));
            }
            out.add(values);
        }
        Column[] result = new Column[all + items.size()];
        for (int i = 0; i < all; i++) {
            result[i] = new Column(source[i].getName(), source[i].getDataType(), source[i].getLength());
        }
        // Return types are asked of the first remaining row, or of an all-null row when none
        // remain.
        Row typeRow = new Row(source, rows.isEmpty() ? new Object[source.length] : rows.get(0).getValues(), eval);
        for (int i = 0; i < items.size(); i++) {
            ValueType type = ((ExpressionBase) items.get(i)).getReturnType(typeRow);
            // When an expression has no static type, the first non-null value in its output column
            // decides the type. With no non-null value, the column is a string.
            if (type == null || type.sqlType == Types.NULL) {
                type = ValueType.STRING;
                for (Vector<Object> r : out) {
                    if (r.get(all + i) != null) {
                        type = ValueType.of(r.get(all + i));
                        break;
                    }
                }
            }
            // Names come from the select's name list in item order, and a size of 0 or less
            // becomes 2000.
            result[all + i] = new Column(select.getNames().get(i), type.sqlType, type.size > 0 ? type.size : 2000);
        }
        return new Object[] {result, out};
    }

    /**
     * Keeps the rows whose condition the row's converter reads as true; a null condition keeps
     * them all.
     */
    private List<Row> filter(List<Row> rows, ExpressionBase condition) throws Exception {
        if (condition == null) {
            return rows;
        }
        List<Row> kept = new ArrayList<Row>();
        for (Row row : rows) {
            if (row.getConverter().toBoolean(condition.evaluate(row, null), false)) {
                kept.add(row);
            }
        }
        return kept;
    }

    /**
     * Only each item's own expression is tested, and aggregates nested inside other expressions
     * are not searched.
     */
    private static boolean hasAggregate(ExpressionList items) {
        for (Object item : items) {
            if (((SelectItem) item).getExpression() instanceof AggregateCall) {
                return true;
            }
        }
        return false;
    }

    /** An ORDER BY item that names a select alias (not a source column) or a position stands for that item. */
    private static AbstractCommandBase byName(AbstractCommandBase e, ExpressionList items, Column[] source) {
        // An integer literal is a one-based position, so ORDER BY 2 means the second select item.
        // A position below 1 or above the item count is an error.
        if (e instanceof ColumnDef && ((ColumnDef) e).getValue() instanceof Integer) {
            int i = (Integer) ((ColumnDef) e).getValue();
            if (i < 1 || i > items.size()) {
                throw ErrorFactory.create(ErrorCategory.SQL, "The ORDER BY position {0} is out of range.", i);
            }
            return (AbstractCommandBase) items.get(i - 1);
        }
        // An unqualified name matches a named select item only when no source column has that
        // name, so a real column wins over an alias with the same name.
        if (e instanceof ColumnExpr && ((ColumnExpr) e).getSource() == null) {
            for (Object item : items) {
                SelectItem c = (SelectItem) item;
                if (c.isNamed() && c.getName().equalsIgnoreCase(((ColumnExpr) e).getName())
                        && new Row(source, new Object[source.length], null).indexOf(c.getName()) < 0) {
                    return c;
                }
            }
        }
        return e;
    }

    /**
     * The FROM of a select over one table whose WHERE holds a subquery on the same table, with that
     * subquery as the table's subquery, so the query's context sees the table read twice.
     */
    private static DataSource withSubquery(SelectStatement select) {
        DataSource from = select.getFrom();
        // Only a single table with no join, no derived table, no subquery of its own and a WHERE
        // is considered; any other FROM is returned unchanged.
        if (from == null || from.hasJoin() || from.isSubquery() || from.hasSubquery() || select.getWhere() == null) {
            return from;
        }
        List<ColumnRef> found = new ArrayList<ColumnRef>();
        // The rule never matches, so nothing is rewritten. matches runs only to collect the scalar
        // or IN subqueries whose source has this table's name, ignoring case.
        Rewriter.rewrite(select.getWhere(), null, new RewriteRule() {
            public boolean matches(AbstractCommandBase node, AbstractCommandBase parent) {
                ColumnRef q = node instanceof SubqueryHolder ? ((SubqueryHolder) node).getQuery()
                        : node instanceof InExpression ? ((InExpression) node).getSubquery() : null;
                if (q != null && q.getSource() != null && StringUtils.equalsIgnoreCase(from.getName(), q.getSource().getName())) {
                    found.add(q);
                }
                return false;
            }

            public AbstractCommandBase rewrite(AbstractCommandBase node, AbstractCommandBase parent) {
                return node;
            }
        });
        // Only the first subquery found is attached; the rebuilt source keeps the catalog, schema,
        // table and alias.
        return found.isEmpty() ? from : DataSource.builder(from.getCatalog(), from.getSchema(), from.getTableName())
                .withAlias(from.getAlias()).withColumnRef(found.get(0)).build();
    }

    /**
     * The rows of a source: a derived table's select, or the table's script. A table the query's
     * context caches is read once, without its WHERE, and its rows are given to each place that names it.
     */
    List<Row> read(DataSource ds, QueryStatement statement) throws Exception {
        EvalContext eval = new EvalContext(this.connection.getSettings(), this.connection.getFunctions());
        eval.setParameters(this.parameters);
        eval.setEngine(this.context);
        Column[] cols;
        List<Object[]> values = new ArrayList<Object[]>();
        List<ExpressionBase> chunks;
        // A derived table runs its own select through execute.
        if (ds.isSubquery()) {
            Object[] result = execute((SelectStatement) ds.getSubquery());
            cols = (Column[]) result[0];
            for (Object row : (Vector) result[1]) {
                values.add(((Vector) row).toArray());
            }
        } else if ((chunks = rangeChunks(ds, statement)) != null) {
            // Stays empty if there are no chunks; otherwise it holds the columns of the last chunk
            // read.
            cols = new Column[0];
            for (ExpressionBase chunk : chunks) {
                SelectStatement part = new SelectStatement(null);
                part.setFrom(ds);
                part.setWhere(chunk);
                List<Object[]> read = new ArrayList<Object[]>();
                cols = readTable(ds, part, read);
                for (Object[] v : read) {
                    Row row = new Row(cols, v, eval);
                    if (row.getConverter().toBoolean(chunk.evaluate(row, null), false)) {
                        values.add(v);
                    }
                }
            }
        } else if (this.query != null && this.query.getCache(ds.getName()) != null) {
            CachedValue cache = (CachedValue) this.query.resolveCache(ds.getName(), null);
            if (!cache.isFilled()) {
                List<Object[]> read = new ArrayList<Object[]>();
                cache.fill(readTable(ds, null, read), read);
            }
            cols = cache.getColumns();
            values.addAll(cache.read());
        } else {
            cols = readTable(ds, statement, values);
        }
        // Each column is made again with the source's alias and its position, so that same-named
        // columns of different sources can be told apart.
        Column[] qualified = new Column[cols.length];
        for (int i = 0; i < cols.length; i++) {
            qualified[i] = new Column(i, null, null, ds.getAlias(), cols[i].getName(), cols[i].getDataType(), 0,
                    cols[i].getLength(), cols[i].getPrecision(), cols[i].getScale(), false, false, false, true, false, false, false, null, null, null);
        }
        // Recorded so that joinedColumns can give columns when the select ends with no rows; a
        // later read of the same source object replaces the entry.
        this.columns.put(ds, qualified);
        List<Row> rows = new ArrayList<Row>();
        for (Object[] v : values) {
            rows.add(new Row(qualified, v, eval));
        }
        return rows;
    }

    /**
     * The conditions a table is read with in chunks: when the select reads the table alone and its
     * WHERE is a lower and an upper bound of one DATE, TIME or TIMESTAMP column, the planner of the
     * column's kind splits the range for the table (TimeRangeSplitter, for a table that declares a
     * partition size); each chunk's condition is written as SQL and read back. Null when not split.
     */
    private List<ExpressionBase> rangeChunks(DataSource ds, QueryStatement statement) throws Exception {
        // Applies only when the statement's FROM is this very source object with no join and its
        // WHERE is a single condition node.
        if (!(statement instanceof SelectStatement) || ((SelectStatement) statement).getFrom() != ds || ds.hasJoin()
                || !(((SelectStatement) statement).getWhere() instanceof ConditionExpression)) {
            return null;
        }
        ConditionExpression and = (ConditionExpression) ((SelectStatement) statement).getWhere();
        // Both sides must compare a column with a literal. If the left side is the upper bound,
        // the two are swapped, so t < b AND t >= a becomes low t >= a and high t < b.
        if (and.getOperator() != LogicalOperator.And || !isBound(and.getLeft()) || !isBound(and.getRight())) {
            return null;
        }
        BinaryExpression low = (BinaryExpression) and.getLeft();
        BinaryExpression high = (BinaryExpression) and.getRight();
        if (low.getOperator() == Operator.SMALLER || low.getOperator() == Operator.SMALLER_EQUAL) {
            low = high;
            high = (BinaryExpression) and.getLeft();
        }
        String name = ((ColumnExpr) low.getLeft()).getName();
        // After the swap, low must use > or >=, and high must use < or <=, both on the same column
        // ignoring case; two lower bounds, for example, are not split.
        if ((low.getOperator() != Operator.BIGGER && low.getOperator() != Operator.BIGGER_EQUAL)
                || (high.getOperator() != Operator.SMALLER && high.getOperator() != Operator.SMALLER_EQUAL)
                || !name.equalsIgnoreCase(((ColumnExpr) high.getLeft()).getName())) {
            return null;
        }
        // The column's type comes from the provider's columns for the table. The last matching
        // name wins, and an unknown column stays Types.NULL.
        int type = Types.NULL;
        for (Column c : this.connection.getProvider().getColumns(ds.getCatalog(), ds.getSchema(), ds.getTableName(), null)) {
            if (name.equalsIgnoreCase(c.getName())) {
                type = c.getDataType();
            }
        }
        Conjunction bounds = new Conjunction();
        bounds.add(new Constraint(new Variable(low.getRight(), type), low.getOperator(), PropagationMode.ValuePropagation));
        bounds.add(new Constraint(new Variable(high.getRight(), type), high.getOperator(), PropagationMode.ValuePropagation));
        List<Disjunction> split = new Disjunction(new ColumnVariable(new ColumnExpr(name, ds, null), type), bounds).findCandidates(this.context);
        // A null from findCandidates means no split, so the table is read as a whole.
        if (split == null) {
            return null;
        }
        List<ExpressionBase> chunks = new ArrayList<ExpressionBase>();
        for (Disjunction chunk : split) {
            // Each chunk's formula text is parsed back into an expression that serves both as the
            // chunk's WHERE and as the row check.
            chunks.add(ExpressionParser.parse(chunk.toFormula()));
        }
        return chunks;
    }

    /** Whether the condition compares a column with a literal. */
    private static boolean isBound(ExpressionBase e) {
        // Only column-operator-literal in that order counts; a literal on the left does not.
        return e instanceof BinaryExpression && ((BinaryExpression) e).getLeft() instanceof ColumnExpr
                && ((BinaryExpression) e).getRight() instanceof ColumnDef;
    }

    /** Runs a table's script, with the select's WHERE when the select reads the table alone; adds its rows to values. */
    private Column[] readTable(DataSource ds, QueryStatement statement, List<Object[]> values) throws Exception {
        SelectStatement spec = new SelectStatement(null);
        spec.setFrom(ds);
        // The WHERE is passed down only when the statement reads this very source alone. Otherwise
        // the script gets no WHERE, and execute filters later.
        if (statement instanceof SelectStatement && ((SelectStatement) statement).getFrom() == ds && !ds.hasJoin()) {
            spec.setWhere(((SelectStatement) statement).getWhere());
        }
        EngineResult source = StatementRouter.source(this.connection,
                new ParseOptions(new NodeWrapper(spec), 1), this.parameters);
        // A null source means nothing handles the table, which is reported as an invalid object
        // name.
        if (source == null) {
            throw ErrorFactory.create(ErrorCategory.RSB, "Invalid object name '{0}'.", ds.getTableName());
        }
        Column[] cols = source.getColumns();
        while (source.next()) {
            Object[] v = new Object[cols.length];
            for (int i = 0; i < v.length; i++) {
                v[i] = source.getValue(i);
            }
            values.add(v);
        }
        return cols;
    }

    /** The columns of a source read before. */
    Column[] columnsOf(DataSource ds) {
        // A source that was never read gives an empty array, not null.
        return this.columns.getOrDefault(ds, new Column[0]);
    }

    private Column[] joinedColumns(DataSource from) {
        List<Column> all = new ArrayList<Column>();
        // Follows the join chain from the FROM and joins each source's recorded columns in join
        // order.
        for (DataSource s = from; s != null; s = s.hasJoin() ? s.getJoin().getSource() : null) {
            for (Column c : columnsOf(s)) {
                all.add(c);
            }
        }
        return all.toArray(new Column[0]);
    }
}
