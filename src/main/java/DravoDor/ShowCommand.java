/*
 * Parses a SHOW statement into a kind code plus the names and filter that callers read through the
 * getters. The constructor consumes SHOW, an optional modifier, then one kind keyword with its own
 * trailing words, and finally an optional LIKE or WHERE; from reads an optional FROM or IN
 * database. listed names the result column that a LIKE is matched against, so each kind whose rows
 * are not named by Name sets it.
 */
package DravoDor;

/**
 * A SHOW statement: its kind code, modifier (FULL, GLOBAL, SESSION), the table or pattern it names,
 * its WHERE (a LIKE 'pattern' is kept as a WHERE on the listed name) and the database it names.
 * Kinds: 2 CHARACTER SET, 3 COLLATION, 4 COLUMNS, 7 CREATE PROCEDURE, 8 CREATE TABLE, 10 DATABASES,
 * 12 PLUGINS, 15 PRIVILEGES, 17 INDEX, 25 PROCEDURE STATUS / ROUTINES, 31 EVENTS, 32 TABLE STATUS,
 * 33 TABLES, 34 TRIGGERS, 35 VARIABLES, 36 STATUS, 38 PLUGIN STATUS, 39 SCHEMAS.
 */
public class ShowCommand extends Input {
    /**
     * Once the constructor returns, this is always one of the codes in the class comment, since an
     * unknown kind throws.
     */
    private int type;
    private String modifier;
    private String pattern;
    /**
     * Set by a FROM or IN after the kind, or by the schema part of a CREATE PROCEDURE name; null
     * otherwise.
     */
    private String database;
    private String routineName;
    /**
     * Null when the statement has neither LIKE nor WHERE.
     */
    private SimpleExpression where;

    public ShowCommand(Tokenizer p, ParentNode owner) {
        super(owner);
        p.expect("SHOW");
        // At most one modifier is taken and upper-cased, for any kind; it is not checked against
        // the kind.
        if (p.current().is("FULL") || p.current().is("GLOBAL") || p.current().is("SESSION")) {
            this.modifier = p.current().text.toUpperCase();
            p.advance();
        }
        // The column a LIKE filters: SHOW TABLES LIKE 'a%' filters Name, and SHOW VARIABLES LIKE
        // 'max%' filters Variable_name.
        String listed = "Name";
        if (p.accept("TABLES")) {
            this.type = 33;
            from(p);
        } else if (p.accept("COLUMNS") || p.accept("FIELDS")) {
            this.type = 4;
            listed = "Field";
            // FROM or IN must come before the table; when FROM is absent, expect demands IN.
            if (!p.accept("FROM")) {
                p.expect("IN");
            }
            // The table's own name becomes pattern, and a second FROM or IN gives the database:
            // SHOW COLUMNS FROM t IN db sets pattern "t" and database "db".
            this.table = DataChangeStatement.tableName(p);
            this.pattern = this.table.getTableName();
            from(p);
        } else if (p.accept("DATABASES")) {
            this.type = 10;
        } else if (p.accept("SCHEMAS")) {
            this.type = 39;
        } else if (p.accept("CREATE")) {
            if (p.accept("TABLE")) {
                this.type = 8;
                this.table = DataChangeStatement.tableName(p);
            } else {
                p.expect("PROCEDURE");
                this.type = 7;
                // A dotted name is split: SHOW CREATE PROCEDURE db.p sets database "db" and
                // routineName "p".
                DataSource name = DataChangeStatement.tableName(p);
                this.database = name.getSchema();
                this.routineName = name.getTableName();
            }
        } else if (p.accept("INDEX") || p.accept("INDEXES") || p.accept("KEYS")) {
            this.type = 17;
            if (!p.accept("FROM")) {
                p.expect("IN");
            }
            this.table = DataChangeStatement.tableName(p);
            this.pattern = this.table.getTableName();
            from(p);
        } else if (p.accept("TABLE")) {
            p.expect("STATUS");
            this.type = 32;
            from(p);
        } else if (p.accept("PROCEDURE") || p.accept("FUNCTION")) {
            p.expect("STATUS");
            this.type = 25;
            listed = "ROUTINE_NAME";
        } else if (p.accept("ROUTINES")) {
            this.type = 25;
            listed = "ROUTINE_NAME";
        } else if (p.accept("VARIABLES")) {
            this.type = 35;
            listed = "Variable_name";
        } else if (p.accept("STATUS")) {
            this.type = 36;
            listed = "Variable_name";
        } else if (p.accept("CHARACTER")) {
            p.expect("SET");
            this.type = 2;
            listed = "Charset";
        } else if (p.accept("CHARSET")) {
            this.type = 2;
            listed = "Charset";
        } else if (p.accept("COLLATION")) {
            this.type = 3;
            listed = "Collation";
        } else if (p.accept("PLUGINS")) {
            this.type = 12;
        } else if (p.accept("PLUGIN")) {
            p.expect("STATUS");
            this.type = 38;
        } else if (p.accept("PRIVILEGES")) {
            this.type = 15;
        } else if (p.accept("TRIGGERS")) {
            this.type = 34;
            from(p);
        } else if (p.accept("EVENTS")) {
            this.type = 31;
            from(p);
        } else {
            throw p.error("Unsupported SHOW " + Tokenizer.describe(p.current()) + ".");
        }
        // Only one of LIKE or WHERE is read. SHOW COLUMNS FROM t LIKE 'id' becomes Field = 'id',
        // while every other kind builds a LIKE on listed.
        if (p.accept("LIKE")) {
            ExpressionBase like = ExpressionParser.parse(p);
            // SHOW COLUMNS reads the right side of a comparison as the name pattern.
            this.where = this.type == 4 ? new BinaryExpression(new ColumnExpr(listed), Operator.EQUAL, like)
                    : new LikeExpression(new ColumnExpr(listed), like, false);
        } else if (p.accept("WHERE")) {
            // A WHERE expression is kept exactly as parsed, without reference to listed.
            this.where = ExpressionParser.parse(p);
        }
    }

    /**
     * The database is the last part of the name that follows, so SHOW TABLES FROM sales sets
     * "sales", and for a dotted name only its final part is kept. With no FROM or IN, database is
     * left as it was.
     */
    private void from(Tokenizer p) {
        if (p.accept("FROM") || p.accept("IN")) {
            this.database = DataChangeStatement.tableName(p).getTableName();
        }
    }

    public int getType() {
        return this.type;
    }

    public String getModifier() {
        return this.modifier;
    }

    public SimpleExpression getWhere() {
        return this.where;
    }

    /** The table a SHOW COLUMNS or SHOW INDEX names. */
    public String getPattern() {
        return this.pattern;
    }

    public String getDatabase() {
        return this.database;
    }

    public String getRoutineName() {
        return this.routineName;
    }

    /** The table a SHOW CREATE TABLE names. */
    public DataSource getFilter() {
        return this.table;
    }
}
