package DravoDor;

/**
 * Base of the transfer streams.
 */
abstract class BaseStream {
    /**
     * The value, or Integer.MAX_VALUE / Integer.MIN_VALUE when it does not fit in an int.
     */
    static int clampToInt(long value) {
        return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, value));
    }
}
