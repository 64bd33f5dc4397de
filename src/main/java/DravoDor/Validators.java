package DravoDor;

/**
 * Checks of values.
 */
public final class Validators {
    private Validators() {
    }

    /** Whether the value is null or empty text. */
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
