/*
 * Computes one aggregate over the rows of the current group. evaluate takes the group from the
 * row, evaluates the argument once per member row and skips NULL results. MIN and MAX keep the
 * best value by BinaryExpression.compare. SUM, AVG and ADJUSTED_AVG add each value into a
 * BigDecimal sum and also feed an AdjustedAverageCursor, whose count and result drive the
 * averages.
 */
package DravoDor;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Arrays;
import java.util.List;

/**
 * An aggregate over the rows of a group: COUNT(*), COUNT, SUM, AVG, MIN, MAX, and ADJUSTED_AVG (the sum
 * over n - 1, 0 for one row or none: AdjustedAverageCursor). NULL values are left out.
 */
public class AggregateCall extends ExpressionBase {
    private static final List<String> NAMES = Arrays.asList("COUNT", "SUM", "AVG", "MIN", "MAX", "ADJUSTED_AVG");
    private final String name;
    private final ExpressionBase argument;

    public AggregateCall(String name, ExpressionBase argument) {
        // Upper-cased once, so the string comparisons in evaluate match however the query spelled
        // the name.
        this.name = name.toUpperCase();
        this.argument = argument;
    }

    public static boolean isAggregate(String name) {
        return NAMES.contains(name.toUpperCase());
    }

    @Override
    public Object evaluate(Row row, EngineResult source) throws Exception {
        List<Row> group = row.getGroup();
        if (group == null) {
            throw ErrorFactory.create(ErrorCategory.SQL, "The aggregate {0} is not allowed here.", this.name);
        }
        // A null argument stands for *, and COUNT(*) counts every row of the group, NULLs
        // included.
        if (this.argument == null) {
            if (!this.name.equals("COUNT")) {
                throw ErrorFactory.create(ErrorCategory.SQL, "Only COUNT takes *.");
            }
            return group.size();
        }
        ValueConverter converter = row.getConverter();
        Cursor cursor = new AdjustedAverageCursor(0.0);
        cursor.setup();
        BigDecimal sum = null;
        Object best = null;
        int count = 0;
        for (Row r : group) {
            Object v = this.argument.evaluate(r, source);
            if (v == null) {
                continue;
            }
            count++;
            if (this.name.equals("MIN") || this.name.equals("MAX")) {
                // The first non-NULL value becomes best without a comparison: MAX over 3, NULL, 7
                // keeps 3, then replaces it with 7.
                int c = best == null ? 0 : BinaryExpression.compare(v, best, converter);
                best = best == null || (this.name.equals("MIN") ? c < 0 : c > 0) ? v : best;
            } else if (!this.name.equals("COUNT")) {
                BigDecimal d;
                try {
                    // Values go through their text form, so the string ' 12 ' is summed as 12,
                    // while text BigDecimal cannot parse raises the error below.
                    d = new BigDecimal(converter.toText(v).trim());
                } catch (NumberFormatException e) {
                    throw ErrorFactory.create(ErrorCategory.SQL, "The aggregate {0} takes numbers, not '{1}'.", this.name, converter.toText(v));
                }
                sum = sum == null ? d : sum.add(d);
                cursor.add(v, converter);
            }
        }
        switch (this.name) {
            case "COUNT":
                return count;
            case "MIN":
            case "MAX":
                return best;
            case "SUM":
                // A whole sum that fits in a long comes back as a Long: 1 + 2 gives 3L, while 1.5
                // + 2 stays the BigDecimal 3.5.
                return sum == null ? null : sum.scale() <= 0 && sum.unscaledValue().bitLength() < 63 ? sum.longValue() : sum;
            case "AVG":
                return sum == null ? null : sum.divide(BigDecimal.valueOf(cursor.getCount()), MathContext.DECIMAL64).doubleValue();
            default:
                ((AdjustedAverageCursor) cursor).update(cursor.getCount(), false, true);
                return cursor.getResult();
        }
    }

    @Override
    public ValueType getReturnType(Row row) {
        // AVG and ADJUSTED_AVG both end in AVG and report DOUBLE; SUM, MIN and MAX give null,
        // leaving the type to the values.
        return this.name.equals("COUNT") ? ValueType.INTEGER : this.name.endsWith("AVG") ? ValueType.DOUBLE : null;
    }
}
