package DravoDor;

/**
 * Running count, total, minimum and maximum of timed values (TimingState).
 */
public class Statistics {
    private long count;
    private long total;
    private long min;
    private long max;

    public Statistics() {
        reset();
    }

    public void reset() {
        this.count = 0L;
        this.total = 0L;
        this.min = Long.MAX_VALUE;
        this.max = Long.MIN_VALUE;
    }
}
