package DravoDor;

/**
 * How names are quoted in the SQL a dialect writes: SQL in brackets, MySQL in backticks, ANSI in
 * double quotes.
 */
public final class SqlDialect {
    private final char open;
    private final char close;

    private SqlDialect(char open, char close) {
        this.open = open;
        this.close = close;
    }

    /** The dialect of the name; SQL when it is none of these. */
    public static SqlDialect forName(String name) {
        if ("MySQL".equalsIgnoreCase(name)) {
            return new SqlDialect('`', '`');
        }
        if ("ANSI".equalsIgnoreCase(name)) {
            return new SqlDialect('"', '"');
        }
        return new SqlDialect('[', ']');
    }

    public String quote(String name) {
        return this.open + name.replace(String.valueOf(this.close), "" + this.close + this.close) + this.close;
    }
}
