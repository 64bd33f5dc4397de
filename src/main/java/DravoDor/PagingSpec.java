package DravoDor;

import java.util.ArrayList;
import java.util.List;

/**
 * SELECT: the select list (* or expressions with optional aliases), an optional FROM table and an
 * optional WHERE condition.
 */
public class PagingSpec extends Input {
    private final List<ExpressionBase> selectList = new ArrayList<ExpressionBase>();
    private final List<String> names = new ArrayList<String>();
    private boolean selectAll;
    private ExpressionBase where;

    public PagingSpec(ParentNode owner) {
        super(owner);
    }

    public PagingSpec(Tokenizer p, ParentNode owner) {
        super(owner);
        p.expect("SELECT");
        do {
            if (p.accept("*")) {
                this.selectAll = true;
                continue;
            }
            int start = p.current().position;
            ExpressionBase e = ExpressionParser.parse(p);
            String name = p.textBetween(start, p.current().position);
            if (e instanceof ColumnExpr) {
                name = ((ColumnExpr) e).getName();
            }
            if (p.accept("AS") || p.current().kind == Token.NAME
                    || (p.current().kind == Token.WORD && !p.current().is("FROM") && !p.current().is("WHERE"))) {
                name = p.current().text;
                p.advance();
            }
            this.selectList.add(e);
            this.names.add(name);
        } while (p.accept(","));
        if (p.accept("FROM")) {
            String catalog = null;
            String schema = null;
            String name = p.current().text;
            p.advance();
            while (p.accept(".")) {
                catalog = schema;
                schema = name;
                name = p.current().text;
                p.advance();
            }
            this.table = DataSource.builder(catalog, schema, name).build();
        }
        if (p.accept("WHERE")) {
            this.where = ExpressionParser.parse(p);
        }
    }

    /** Whether the select list has *. */
    public boolean isSelectAll() {
        return this.selectAll;
    }

    public List<ExpressionBase> getSelectList() {
        return this.selectList;
    }

    /** The column names of the select list: the aliases, names or expression texts. */
    public List<String> getNames() {
        return this.names;
    }

    public ExpressionBase getWhere() {
        return this.where;
    }

    /** The tables the statement reads. */
    public List<DataSource> getTables() {
        List<DataSource> tables = new ArrayList<DataSource>();
        if (this.table != null) {
            tables.add(this.table);
        }
        return tables;
    }
}
