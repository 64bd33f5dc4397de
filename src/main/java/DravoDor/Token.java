package DravoDor;

/**
 * One token of SQL text: a word, a quoted name, a number, a string, a parameter or a symbol.
 */
public class Token {
    public static final int END = 0;
    public static final int WORD = 1;
    public static final int NAME = 2;
    public static final int NUMBER = 3;
    public static final int STRING = 4;
    public static final int PARAMETER = 5;
    public static final int SYMBOL = 6;

    public final int kind;
    /** The token's text: a quoted name or a string without its quotes. */
    public final String text;
    /** The position of its first character, from 0. */
    public final int position;

    Token(int kind, String text, int position) {
        this.kind = kind;
        this.text = text;
        this.position = position;
    }

    /** Whether it is the keyword or symbol given, ignoring case; a quoted name never is. */
    public boolean is(String value) {
        return (this.kind == WORD || this.kind == SYMBOL) && this.text.equalsIgnoreCase(value);
    }

    public boolean isEnd() {
        return this.kind == END;
    }
}
