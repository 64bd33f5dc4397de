/*
 * Evaluates a LIKE test by turning the pattern into a Java regular expression and matching the
 * whole text of the value against it; the result is a Boolean, or null when either side is null.
 */
package DravoDor;

/**
 * value [NOT] LIKE pattern: % stands for any text and _ for one character, ignoring case.
 */
public class LikeExpression extends ExpressionBase {
    private final ExpressionBase value;
    private final ExpressionBase pattern;
    private final boolean not;

    public LikeExpression(ExpressionBase value, ExpressionBase pattern, boolean not) {
        this.value = value;
        this.pattern = pattern;
        this.not = not;
    }

    @Override
    public Object evaluate(Row row, EngineResult source) throws Exception {
        Object v = this.value.evaluate(row, source);
        Object p = this.pattern.evaluate(row, source);
        if (v == null || p == null) {
            return null;
        }
        String text = row.getConverter().toText(p);
        // "(?is)" ignores case and lets "." also match line breaks; every other character is
        // quoted, so "a%b_" becomes (?is)\Qa\E.*\Qb\E. with no regex meaning left in it.
        StringBuilder regex = new StringBuilder("(?is)");
        for (char c : text.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(c)));
        }
        // String.matches must cover the whole text, and comparing with not flips the answer for
        // NOT LIKE.
        return row.getConverter().toText(v).matches(regex.toString()) != this.not;
    }

    @Override
    public ValueType getReturnType(Row row) {
        return ValueType.BOOLEAN;
    }
}
