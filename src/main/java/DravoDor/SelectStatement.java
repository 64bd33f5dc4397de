/*
 * Parses a SELECT from the token stream into its parts and keeps them for later stages, which may
 * also replace them through the setters. The constructor reads the clauses in one fixed order:
 * select list, FROM with joins, WHERE, GROUP BY, HAVING, ORDER BY, LIMIT, OFFSET. It stops at the
 * first token that starts none of them and leaves that token unread. Joined sources are linked so
 * that each source holds the join to the next one, and getTables walks that link from the first
 * source.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * SELECT: the select list (* or expressions with optional aliases), an optional FROM (tables with
 * aliases, derived tables, INNER and LEFT joins), WHERE, GROUP BY, HAVING, ORDER BY, LIMIT and OFFSET.
 */
public class SelectStatement extends SqlStatement {
    /**
     * Words that cannot be a bare table alias, so "FROM t WHERE x" keeps WHERE as a clause and
     * does not make it t's alias; the check compares them in upper case.
     */
    private static final List<String> CLAUSES = Arrays.asList("WHERE", "GROUP", "HAVING", "ORDER", "LIMIT", "OFFSET",
            "JOIN", "INNER", "LEFT", "ON");
    private ExpressionList selectList = new ExpressionList();
    private boolean selectAll;
    private ExpressionBase where;
    private ExpressionBase having;
    private ExpressionList groupBy = new ExpressionList();
    private boolean rollup;
    private ExpressionList orderBy = new ExpressionList();
    private Integer offset;
    /**
     * -1 means no LIMIT was given; offset stays null when there is no OFFSET.
     */
    private int limit = -1;

    public SelectStatement(ParentNode owner) {
        super(owner);
    }

    public SelectStatement(Tokenizer p, ParentNode owner) {
        super(owner);
        p.expect("SELECT");
        do {
            // A * sets selectAll and adds no item, so "SELECT *, a" gives one item, a.
            if (p.accept("*")) {
                this.selectAll = true;
                continue;
            }
            // The default column name is the expression's source text, such as "a + 1"; a plain
            // column uses its own name instead.
            int start = p.current().position;
            ExpressionBase e = ExpressionParser.parse(p);
            String name = p.textBetween(start, p.current().position);
            if (e instanceof ColumnExpr) {
                name = ((ColumnExpr) e).getName();
            }
            boolean named = false;
            // After AS, or at a NAME token, or at any bare word but FROM or WHERE, the current
            // token is taken as the alias.
            if (p.accept("AS") || p.current().kind == Token.NAME
                    || (p.current().kind == Token.WORD && !p.current().is("FROM") && !p.current().is("WHERE"))) {
                name = p.current().text;
                named = true;
                p.advance();
            }
            // Subquery expressions become SubqueryColumn items; every other expression becomes a
            // SelectItem.
            this.selectList.add(e instanceof SubqueryExpression ? new SubqueryColumn((SubqueryExpression) e, name, named) : new SelectItem(e, name, named));
        } while (p.accept(","));
        if (p.accept("FROM")) {
            List<DataSource.Builder> sources = new ArrayList<DataSource.Builder>();
            List<Object[]> joins = new ArrayList<Object[]>();
            sources.add(source(p));
            while (p.current().is("JOIN") || p.current().is("INNER") || p.current().is("LEFT")) {
                // Only LEFT gives a LEFT join; JOIN, INNER JOIN and LEFT OUTER JOIN all parse, and
                // the ON condition is required.
                JoinType type = p.accept("LEFT") ? JoinType.LEFT : JoinType.INNER;
                p.accept("INNER");
                p.accept("OUTER");
                p.expect("JOIN");
                sources.add(source(p));
                p.expect("ON");
                // joins.get(i) holds the type and condition of the join between sources i and i+1.
                joins.add(new Object[] {type, ExpressionParser.parse(p)});
            }
            DataSource next = null;
            // Builds from the last source back to the first, so each builder gets the already
            // built next source. For "a JOIN b ON x LEFT JOIN c ON y", c is built first, then b
            // with a LEFT join to c on y, then a with an INNER join to b on x; a becomes the
            // table.
            for (int i = sources.size() - 1; i >= 0; i--) {
                if (next != null) {
                    Object[] join = joins.get(i);
                    // The ON expression is cast to SimpleExpression here, so the parser's result
                    // has to be of that type.
                    sources.get(i).withJoins(new JoinSpec((JoinType) join[0], next, (SimpleExpression) join[1], null, 0));
                }
                next = sources.get(i).build();
            }
            this.table = next;
        }
        if (p.accept("WHERE")) {
            this.where = ExpressionParser.parse(p);
        }
        if (p.accept("GROUP")) {
            p.expect("BY");
            do {
                this.groupBy.add(ExpressionParser.parse(p));
            } while (p.accept(","));
        }
        if (p.accept("HAVING")) {
            this.having = ExpressionParser.parse(p);
        }
        if (p.accept("ORDER")) {
            p.expect("BY");
            this.orderBy = orderItems(p);
        }
        if (p.accept("LIMIT")) {
            this.limit = count(p);
        }
        if (p.accept("OFFSET")) {
            // The stored offset is the count plus one: OFFSET 10 gives 11. A ROWS word after it is
            // optional.
            this.offset = count(p) + 1;
            p.accept("ROWS");
        }
    }

    /** ORDER BY items: expression [ASC | DESC] [NULLS FIRST | LAST], separated by commas. */
    static ExpressionList orderItems(Tokenizer p) {
        ExpressionList items = new ExpressionList();
        do {
            ExpressionBase e = ExpressionParser.parse(p);
            // direction is 1 for ascending (the default, or ASC) and -1 for DESC.
            int direction = p.accept("DESC") ? -1 : 1;
            if (direction == 1) {
                p.accept("ASC");
            }
            // nulls stays null without a NULLS clause, true for NULLS FIRST and false for NULLS
            // LAST.
            Boolean nulls = null;
            if (p.accept("NULLS")) {
                nulls = p.accept("FIRST");
                // When FIRST is absent, LAST is required, so a bare NULLS is an error.
                if (!nulls) {
                    p.expect("LAST");
                }
            }
            items.add(new OrderItem(e, direction, nulls, -1));
        } while (p.accept(","));
        return items;
    }

    private static int count(Tokenizer p) {
        Token t = p.current();
        // Only a NUMBER token made of digits is accepted, so "LIMIT 1.5" or a word throws a parse
        // error.
        if (t.kind != Token.NUMBER || !t.text.matches("\\d+")) {
            throw p.error("Expected a row count but found " + Tokenizer.describe(t) + ".");
        }
        p.advance();
        return Integer.parseInt(t.text);
    }

    /** A table [[AS] alias] or a derived table (SELECT ...) [AS] alias. */
    private static DataSource.Builder source(Tokenizer p) {
        DataSource.Builder builder;
        if (p.accept("(")) {
            // A derived table is parsed recursively with no owner. Its builder takes the inner
            // FROM and uses the inner statement for column references.
            SelectStatement select = new SelectStatement(p, null);
            p.expect(")");
            builder = DataSource.builder(null, null, null).withFrom(select.getFrom()).withColumnRef(select);
        } else {
            String catalog = null;
            String schema = null;
            String name = p.current().text;
            p.advance();
            // Each dot shifts the parts left: "c.s.t" ends with catalog c, schema s and name t,
            // and "s.t" with schema s and no catalog.
            while (p.accept(".")) {
                catalog = schema;
                schema = name;
                name = p.current().text;
                p.advance();
            }
            builder = DataSource.builder(catalog, schema, name);
        }
        // This is the same alias rule as in the select list, except that every word in CLAUSES
        // ends the reference.
        if (p.accept("AS") || p.current().kind == Token.NAME
                || (p.current().kind == Token.WORD && !CLAUSES.contains(p.current().text.toUpperCase()))) {
            builder.withAlias(p.current().text);
            p.advance();
        }
        return builder;
    }

    /** Whether the list has *. */
    public boolean isSelectAll() {
        return this.selectAll;
    }

    /** The items of the select list (SelectItem). */
    public ExpressionList getSelectList() {
        return this.selectList;
    }

    /** Items that are not SelectItem are taken as columns named by their alias or name. */
    public void setSelectList(ExpressionList selectList) {
        // Only ColumnExpr items are wrapped; all other items stay as given. The list passed in is
        // changed in place and then kept.
        for (int i = 0; i < selectList.size(); i++) {
            if (selectList.get(i) instanceof ColumnExpr) {
                ColumnExpr c = (ColumnExpr) selectList.get(i);
                selectList.set(i, new SelectItem(c, c.hasAlias() ? c.getAlias() : c.getName(), c.hasAlias()));
            }
        }
        this.selectList = selectList;
    }

    /** The column names of the select list: the aliases, names or expression texts. */
    public List<String> getNames() {
        List<String> names = new ArrayList<String>();
        for (Object item : this.selectList) {
            // Names come in list order, and duplicates are kept.
            names.add(((SelectItem) item).getName());
        }
        return names;
    }

    public ExpressionBase getWhere() {
        return this.where;
    }

    public void setWhere(SimpleExpression where) {
        // The argument is cast, so it must also be an ExpressionBase.
        this.where = (ExpressionBase) where;
    }

    public ExpressionBase getHaving() {
        return this.having;
    }

    public void setHaving(SimpleExpression having) {
        this.having = (ExpressionBase) having;
    }

    public ExpressionList getGroupBy() {
        return this.groupBy;
    }

    public void setGroupBy(ExpressionList groupBy, boolean rollup) {
        this.groupBy = groupBy;
        this.rollup = rollup;
    }

    public boolean isRollup() {
        return this.rollup;
    }

    /** The ORDER BY items (OrderItem). */
    public ExpressionList getOrderBy() {
        return this.orderBy;
    }

    public void setOrderBy(ExpressionList orderBy) {
        this.orderBy = orderBy;
    }

    public SortSpec getSortSpec() {
        // Builds a new SortSpec on each call from the current ORDER BY items.
        return new SortSpec(this.orderBy);
    }

    @Override
    public DataSource getFrom() {
        return this.table;
    }

    public void setFrom(DataSource from) {
        this.table = from;
    }

    @Override
    public SimpleExpression getExpression() {
        // The statement's expression is its WHERE condition, or null without one.
        return this.where;
    }

    @Override
    public ExpressionList getArguments() {
        return this.selectList;
    }

    @Override
    public boolean isSelect() {
        return true;
    }

    @Override
    public Integer getOffset() {
        return this.offset;
    }

    @Override
    public int getLimit() {
        return this.limit;
    }

    /** The tables the statement reads, in the order of its joins. */
    @Override
    public List<DataSource> getTables() {
        List<DataSource> tables = new ArrayList<DataSource>();
        // Follows each source's join to the next one; derived tables are left out, but the walk
        // continues past them to later sources.
        for (DataSource t = this.table; t != null; t = t.hasJoin() ? t.getJoin().getSource() : null) {
            if (!t.isSubquery()) {
                tables.add(t);
            }
        }
        return tables;
    }
}
