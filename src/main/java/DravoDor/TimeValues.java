package DravoDor;

import java.time.LocalTime;

/**
 * Plain time-of-day values, as scripts hold them.
 */
public final class TimeValues {
    private TimeValues() {
    }

    /** The time of day, the fraction in nanoseconds. */
    public static Object createTime(int hour, int minute, int second, int fraction) {
        return LocalTime.of(hour, minute, second, fraction);
    }
}
