package DravoDor;

/**
 * The base of CREATE, DROP and ALTER TABLE: the table the statement names (catalog.schema.name),
 * whether it says IF [NOT] EXISTS, and its text. The table is what the statement defines, not a
 * table it reads, so getTable() stays null and no script of the table runs for it.
 */
public abstract class TableCommand extends Input {
    protected boolean ifExists;
    private DataSource source;
    private final int start;
    private String text;

    protected TableCommand(Tokenizer p, ParentNode owner) {
        super(owner);
        this.start = p.current().position;
    }

    /** Reads [IF [NOT] EXISTS] and the table's name, after the TABLE keyword. */
    protected void readTable(Tokenizer p, boolean notExists) {
        if (p.accept("IF")) {
            if (notExists) {
                p.expect("NOT");
            }
            p.expect("EXISTS");
            this.ifExists = true;
        }
        String catalog = null;
        String schema = null;
        String name = readName(p);
        while (p.accept(".")) {
            catalog = schema;
            schema = name;
            name = readName(p);
        }
        this.source = DataSource.builder(catalog, schema, name).build();
    }

    /** A name, plain or quoted. */
    static String readName(Tokenizer p) {
        Token name = p.current();
        if (name.kind != Token.WORD && name.kind != Token.NAME) {
            throw p.error("Expected a name but found " + Tokenizer.describe(name) + ".");
        }
        p.advance();
        return name.text;
    }

    /** Keeps the statement's text, up to the current token. */
    protected void end(Tokenizer p) {
        this.text = p.textBetween(this.start, p.current().position);
    }

    public String getTableName() {
        return this.source.getTableName();
    }

    public DataSource getSource() {
        return this.source;
    }

    public String getText() {
        return this.text;
    }
}
