package DravoDor;

import java.math.BigDecimal;

/**
 * The base of an aggregate over the rows of a group: from its seed it sums and counts the non-null
 * values added to it, and gives its result once complete.
 */
public abstract class Cursor {
    private final Object seed;
    private long sum;
    private int count;
    private Object result;
    private boolean completed;

    protected Cursor(Object seed) {
        this.seed = seed;
    }

    protected abstract void initialize();

    protected abstract Cursor copy();

    public Object getSeed() {
        return this.seed;
    }

    /** Starts over: the sum at the seed, no values, no result. */
    protected void setup() {
        this.sum = this.seed instanceof Number ? ((Number) this.seed).longValue() : 0;
        this.count = 0;
        this.result = null;
        this.completed = false;
        initialize();
    }

    /** Adds a value; NULL is left out. */
    public void add(Object value, ValueConverter converter) {
        if (value == null) {
            return;
        }
        if (!(value instanceof Row)) {
            this.sum += new BigDecimal(converter.toText(value).trim()).longValue();
        }
        this.count++;
    }

    public long getSum() {
        return this.sum;
    }

    /** The number of values added. */
    public int getCount() {
        return this.count;
    }

    protected void setResult(Object result) {
        this.result = result;
    }

    public Object getResult() {
        return this.result;
    }

    protected void complete() {
        this.completed = true;
    }

    public boolean isComplete() {
        return this.completed;
    }
}
