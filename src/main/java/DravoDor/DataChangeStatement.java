package DravoDor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * INSERT INTO t [(columns)] VALUES (...)[, (...)] | INSERT INTO t [(columns)] SELECT ...;
 * UPDATE t SET column = value, ... [WHERE ...]; DELETE FROM t [WHERE ...]. Each row runs the
 * table script's POST, MERGE or DELETE section with the values as its inputs; the WHERE condition's
 * column = value terms are inputs too. An INSERT from a select or of several VALUES rows is
 * BatchInsertCommand's to run (isBatch).
 */
public class DataChangeStatement extends Input {
    private final String verb;
    private final List<String> columns = new ArrayList<String>();
    private final List<List<ExpressionBase>> values = new ArrayList<List<ExpressionBase>>();
    private SelectStatement select;
    private ExpressionBase where;
    private Object[] current;

    public DataChangeStatement(Tokenizer p, ParentNode owner) {
        super(owner);
        this.verb = p.current().text.toUpperCase();
        p.advance();
        if (this.verb.equals("INSERT") || this.verb.equals("UPSERT")) {
            p.expect("INTO");
        } else if (this.verb.equals("DELETE")) {
            p.accept("FROM");
        }
        this.table = tableName(p);
        if (this.verb.equals("UPDATE")) {
            p.expect("SET");
            List<ExpressionBase> row = new ArrayList<ExpressionBase>();
            do {
                this.columns.add(name(p));
                p.expect("=");
                row.add(ExpressionParser.parse(p));
            } while (p.accept(","));
            this.values.add(row);
        } else if (this.verb.equals("INSERT") || this.verb.equals("UPSERT")) {
            if (p.accept("(")) {
                do {
                    this.columns.add(name(p));
                } while (p.accept(","));
                p.expect(")");
            }
            if (p.current().is("SELECT")) {
                this.select = new SelectStatement(p, this);
                return;
            }
            p.expect("VALUES");
            do {
                p.expect("(");
                List<ExpressionBase> row = new ArrayList<ExpressionBase>();
                do {
                    row.add(ExpressionParser.parse(p));
                } while (p.accept(","));
                p.expect(")");
                if (!this.columns.isEmpty() && row.size() != this.columns.size()) {
                    throw p.error("Column count does not match value count.");
                }
                this.values.add(row);
            } while (p.accept(","));
        }
        if (p.accept("WHERE")) {
            this.where = ExpressionParser.parse(p);
        }
    }

    static DataSource tableName(Tokenizer p) {
        String catalog = null;
        String schema = null;
        String name = name(p);
        while (p.accept(".")) {
            catalog = schema;
            schema = name;
            name = name(p);
        }
        return DataSource.builder(catalog, schema, name).build();
    }

    private static String name(Tokenizer p) {
        Token t = p.current();
        if (t.kind != Token.WORD && t.kind != Token.NAME) {
            throw p.error("Expected a name but found " + Tokenizer.describe(t) + ".");
        }
        p.advance();
        return t.text;
    }

    /** INSERT, UPDATE or DELETE. */
    public String getVerb() {
        return this.verb;
    }

    /** The script method: POST (INSERT, UPSERT), MERGE or DELETE. */
    public String getMethod() {
        return this.verb.equals("INSERT") || this.verb.equals("UPSERT") ? "POST" : this.verb.equals("UPDATE") ? "MERGE" : "DELETE";
    }

    /** The method's bit in the script's methods (POST 2, MERGE 4, DELETE 8). */
    public int getMethodBit() {
        return this.verb.equals("INSERT") || this.verb.equals("UPSERT") ? 2 : this.verb.equals("UPDATE") ? 4 : 8;
    }

    public ExpressionBase getWhere() {
        return this.where;
    }

    public SelectStatement getSelect() {
        return this.select;
    }

    /** The columns of the row being run, each with its value (a literal of it). */
    public List<SelectItem> getCurrentColumns() {
        List<SelectItem> list = new ArrayList<SelectItem>();
        for (int i = 0; this.current != null && i < this.current.length && i < this.columns.size(); i++) {
            list.add(new SelectItem(new ColumnDef(TypedValue.of(this.current[i])), this.columns.get(i), true));
        }
        return list;
    }

    /** The values of its first VALUES row (the SET values of an UPDATE). */
    public List<ExpressionBase> getValues() {
        return this.values.isEmpty() ? new ArrayList<ExpressionBase>() : this.values.get(0);
    }

    /** Whether it is an INSERT of the rows of a select or of several VALUES rows. */
    public boolean isBatch() {
        return this.verb.equals("INSERT") && (this.select != null || this.values.size() > 1);
    }

    /** The named columns, as ColumnExpr. */
    public ExpressionList getColumns() {
        ExpressionList columns = new ExpressionList();
        for (String name : this.columns) {
            columns.add(new ColumnExpr(name));
        }
        return columns;
    }

    public void setColumns(ExpressionList columns) {
        this.columns.clear();
        for (Object c : columns) {
            this.columns.add(((ColumnExpr) c).getName());
        }
    }

    /** The select, else the VALUES rows. */
    public ColumnRef getInsertSource() {
        return this.select != null ? this.select : new ValuesList(this, this.values, this.columns);
    }

    /** The inputs of the row being run: its values by column name, as text. */
    public void addValues(Row row, Hashtable<String, Object> inputs) throws Exception {
        for (int i = 0; this.current != null && i < this.current.length && i < this.columns.size(); i++) {
            if (this.current[i] != null) {
                inputs.put(this.columns.get(i), row.getConverter().toText(this.current[i]));
            }
        }
    }

    /**
     * Runs the statement's script for its VALUES row (once for UPDATE and DELETE) and gives the sum
     * of the rows affected.
     */
    public EngineResult run(DriverConnection connection, BaseContext context, ColumnList parameters) throws Exception {
        EvalContext eval = new EvalContext(connection.getSettings(), connection.getFunctions());
        eval.setParameters(parameters);
        Row row = new Row(eval);
        List<Object[]> rows = new ArrayList<Object[]>();
        if (this.values.isEmpty()) {
            rows.add(new Object[0]);
        }
        for (List<ExpressionBase> exprs : this.values) {
            Object[] r = new Object[exprs.size()];
            for (int i = 0; i < r.length; i++) {
                r[i] = exprs.get(i).evaluate(row, null);
            }
            rows.add(r);
        }
        if (this.columns.isEmpty() && getMethodBit() == 2) {
            // No column list: the values pair with the table's insertable columns in order, as a batch's do.
            for (Column c : connection.getProvider().getColumns(this.table.getCatalog(), this.table.getSchema(), this.table.getTableName(), null)) {
                if (!c.isReadOnly() && !c.isAutoIncrement() && !c.isHidden()) {
                    this.columns.add(c.getName());
                }
            }
        }
        int affected = 0;
        for (Object[] r : rows) {
            this.current = r;
            EngineResult result = connection.getProvider().execute(new ContextWrapper(connection, context.getOptions()), parameters, 0);
            affected += result == null ? 0 : Math.max(result.getUpdateCount(), 0);
        }
        this.current = null;
        return new ResultFactory(connection, context.getOptions()).setAffectedRows(affected).build();
    }
}
