package DravoDor;

/**
 * A rule that gives the same answer for every source.
 */
public class NoOpFilterRule implements FilterRule {
    private final boolean result;

    public NoOpFilterRule(boolean result) {
        this.result = result;
    }

    @Override
    public boolean accept(DataSource source) {
        return this.result;
    }
}
