package DravoDor;

/**
 * A column of CREATE TABLE or ALTER TABLE: its name, its type as written and as a script type,
 * its size and scale as written, whether it is a key or nullable, its default and whether it is
 * auto-incremented.
 */
public class ColumnDefinition {
    public String name;
    public String dataType;
    public String rsbDataType;
    public boolean isKey;
    public String columnSize;
    public String scale;
    public boolean isNullable = true;
    public String columnDefault;
    public String autoIncrement = "false";

    /**
     * Reads name type[(size[, scale])] [PRIMARY KEY] [NOT NULL | NULL] [DEFAULT value]
     * [AUTO_INCREMENT], or the name alone. A type that is not a script type is a string.
     */
    static ColumnDefinition parse(Tokenizer p, boolean nameOnly) {
        ColumnDefinition column = new ColumnDefinition();
        column.name = TableCommand.readName(p);
        if (nameOnly) {
            return column;
        }
        column.dataType = TableCommand.readName(p);
        column.rsbDataType = StringUtils.defaultIfNull(BaseMetadataProvider.mapDataType(column.dataType), "string");
        if (p.accept("(")) {
            column.columnSize = number(p);
            if (p.accept(",")) {
                column.scale = number(p);
            }
            p.expect(")");
        }
        while (true) {
            if (p.accept("PRIMARY")) {
                p.expect("KEY");
                column.isKey = true;
                column.isNullable = false;
            } else if (p.accept("NOT")) {
                p.expect("NULL");
                column.isNullable = false;
            } else if (p.accept("NULL")) {
                column.isNullable = true;
            } else if (p.accept("DEFAULT")) {
                column.columnDefault = p.current().text;
                p.advance();
            } else if (p.accept("AUTO_INCREMENT")) {
                column.autoIncrement = "true";
            } else {
                return column;
            }
        }
    }

    private static String number(Tokenizer p) {
        Token n = p.current();
        if (n.kind != Token.NUMBER) {
            throw p.error("Expected a number but found " + Tokenizer.describe(n) + ".");
        }
        p.advance();
        return n.text;
    }
}
