/*
 * Splits the whole text into tokens once, in the constructor, and always ends the list with an END
 * token. Parsing then moves an index through that list with current, peek, advance, accept and
 * expect. Token positions count from 0, and errors report them plus 1. textBetween cuts source
 * text between positions kept in tokens.
 */
package DravoDor;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits SQL text into tokens and steps through them. Names may be quoted with [], "" or ``;
 * strings with '' (a doubled quote stands for one); parameters start with @ (session values with
 * @@), or are ?, which stand for @p1, @p2 ... in order.
 */
public class Tokenizer {
    /**
     * Two-character symbols come first, so "<=" is read as one token and not as "<" followed by
     * "=".
     */
    private static final String[] SYMBOLS = {"||", "<=", ">=", "<>", "!=", "=", "<", ">", "+", "-", "*", "/", "%",
        "&", "(", ")", ",", ".", ";"};

    private final String text;
    private final List<Token> tokens = new ArrayList<Token>();
    private int index;
    /**
     * Counts the ? parameters so far, so they are numbered in the order they appear in the text.
     */
    private int questionMarks;

    public Tokenizer(String text) {
        this.text = text;
        int i = 0;
        int n = text.length();
        while (true) {
            while (i < n && Character.isWhitespace(text.charAt(i))) {
                i++;
            }
            // A "--" comment runs to the end of the line; the loop goes back to skip the
            // whitespace that follows it.
            if (i + 1 < n && text.startsWith("--", i)) {
                while (i < n && text.charAt(i) != '\n') {
                    i++;
                }
                continue;
            }
            if (i >= n) {
                break;
            }
            char c = text.charAt(i);
            int start = i;
            if (Character.isLetter(c) || c == '_') {
                // After the first letter or underscore, a word may also hold digits, underscores
                // and "$".
                while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '$')) {
                    i++;
                }
                this.tokens.add(new Token(Token.WORD, text.substring(start, i), start));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(text.charAt(i + 1)))) {
                // Digits and dots are taken together, so "1.2.3" becomes a single NUMBER token;
                // ".5" also starts a number.
                while (i < n && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
                    i++;
                }
                // An optional exponent follows: "1.5e-3" is one token, and "2e" with no digits
                // still ends after the e.
                if (i < n && (text.charAt(i) == 'e' || text.charAt(i) == 'E')) {
                    i++;
                    if (i < n && (text.charAt(i) == '+' || text.charAt(i) == '-')) {
                        i++;
                    }
                    while (i < n && Character.isDigit(text.charAt(i))) {
                        i++;
                    }
                }
                this.tokens.add(new Token(Token.NUMBER, text.substring(start, i), start));
            } else if (c == '\'' || c == '"' || c == '[' || c == '`') {
                // A bracketed name closes with "]"; every other quote closes with the same
                // character it opened with.
                char close = c == '[' ? ']' : c;
                StringBuilder sb = new StringBuilder();
                i++;
                while (true) {
                    if (i >= n) {
                        // Reaching the end of the text inside quotes is an error reported at the
                        // opening quote, counted from 1.
                        throw new SqlSyntaxException("Unterminated quoted text.", start + 1);
                    }
                    char d = text.charAt(i++);
                    if (d == close) {
                        // A doubled closing character stands for one, so 'it''s' gives the text
                        // it's.
                        if (i < n && text.charAt(i) == close) {
                            sb.append(close);
                            i++;
                            continue;
                        }
                        break;
                    }
                    sb.append(d);
                }
                this.tokens.add(new Token(c == '\'' ? Token.STRING : Token.NAME, sb.toString(), start));
            } else if (c == '@' || c == '?') {
                i++;
                // After "@", a second "@" is allowed only right after the first one, so
                // "@@version" is a single parameter.
                while (c == '@' && i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
                        || (i == start + 1 && text.charAt(i) == '@'))) {
                    i++;
                }
                // Each "?" gets the next number: the first is "@p1", the second "@p2".
                this.tokens.add(new Token(Token.PARAMETER, c == '?' ? "@p" + (++this.questionMarks) : text.substring(start, i), start));
            } else {
                String symbol = null;
                // The first symbol in SYMBOLS that matches at this position wins, which is why
                // longer symbols are listed first.
                for (String s : SYMBOLS) {
                    if (text.startsWith(s, i)) {
                        symbol = s;
                        break;
                    }
                }
                if (symbol == null) {
                    throw new SqlSyntaxException("Unexpected character '" + c + "'.", i + 1);
                }
                i += symbol.length();
                this.tokens.add(new Token(Token.SYMBOL, symbol, start));
            }
        }
        // The END token sits at the text's length, so current() always has a token to return.
        this.tokens.add(new Token(Token.END, "", n));
    }

    public Token current() {
        return this.tokens.get(this.index);
    }

    /** The token after the current one. */
    public Token peek() {
        // Capped at the last token, so peeking at END returns END again.
        return this.tokens.get(Math.min(this.index + 1, this.tokens.size() - 1));
    }

    public void advance() {
        // Never moves past END, so extra calls to advance keep the cursor on END.
        if (this.index < this.tokens.size() - 1) {
            this.index++;
        }
    }

    /** Consumes the keyword or symbol, or fails when the current token is another. */
    public void expect(String value) {
        if (!current().is(value)) {
            throw error("Expected " + value + " but found " + describe(current()) + ".");
        }
        advance();
    }

    /** Consumes the keyword or symbol when it is the current token. */
    public boolean accept(String value) {
        if (current().is(value)) {
            advance();
            return true;
        }
        return false;
    }

    /** A syntax error at the current token. */
    public SqlSyntaxException error(String message) {
        // The current token's 0-based position plus 1 gives the 1-based place reported in the
        // error.
        return new SqlSyntaxException(message, current().position + 1);
    }

    /** The source text between two positions. */
    public String textBetween(int start, int end) {
        // Surrounding whitespace is trimmed, so text that stops just before the next token carries
        // no trailing blanks.
        return this.text.substring(start, end).trim();
    }

    static String describe(Token token) {
        return token.isEnd() ? "the end of the statement" : "'" + token.text + "'";
    }
}
