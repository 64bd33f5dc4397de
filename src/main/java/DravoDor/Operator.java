/*
 * Comparison operators with their SQL symbols: forSymbol turns written text into a constant, and
 * test applies the six ordering operators to a compareTo-style result.
 */
package DravoDor;

/**
 * The comparison operators.
 */
public enum Operator {
    EQUAL("="), NOT_EQUAL("<>"), BIGGER(">"), BIGGER_EQUAL(">="), SMALLER("<"), SMALLER_EQUAL("<="),
    LIKE("LIKE"), IN("IN"), NOT_IN("NOT IN"), IS("IS"), IS_NOT("IS NOT");

    private final String symbol;

    Operator(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return this.symbol;
    }

    /** The operator written as the symbol ("!=" is "<>"), or null. */
    public static Operator forSymbol(String symbol) {
        for (Operator op : values()) {
            // "!=" is mapped to "<>", so both give NOT_EQUAL; the match is exact and
            // case-sensitive ("like" gives null), and a null symbol throws NullPointerException.
            if (op.symbol.equals(symbol.equals("!=") ? "<>" : symbol)) {
                return op;
            }
        }
        return null;
    }

    /** Whether a comparison result (negative, 0 or positive) satisfies the operator. */
    public boolean test(int comparison) {
        switch (this) {
            case EQUAL: return comparison == 0;
            case NOT_EQUAL: return comparison != 0;
            case BIGGER: return comparison > 0;
            case BIGGER_EQUAL: return comparison >= 0;
            case SMALLER: return comparison < 0;
            case SMALLER_EQUAL: return comparison <= 0;
            // LIKE, IN, NOT IN, IS and IS NOT cannot be decided from one comparison result, so
            // IN.test(0) throws.
            default: throw new IllegalStateException("Not a comparison of two values: " + this.symbol);
        }
    }
}
