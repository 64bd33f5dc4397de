package DravoDor;

/**
 * Static helpers on byte arrays.
 */
public final class ByteArrayUtils {
    private ByteArrayUtils() {
    }

    /** Whether the text is null or empty. */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** A copy of length bytes of data from offset. */
    public static byte[] subArray(byte[] data, int offset, int length) {
        byte[] b = new byte[length];
        System.arraycopy(data, offset, b, 0, length);
        return b;
    }
}
