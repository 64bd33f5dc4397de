package DravoDor;

final class ByteArrayUtils {
    private ByteArrayUtils() {
    }

    /**
     * A new array with length bytes of data from offset.
     */
    static byte[] copy(byte[] data, int offset, int length) {
        return java.util.Arrays.copyOfRange(data, offset, offset + length);
    }

    /** A copy of length bytes of data from offset. */
    public static byte[] subArray(byte[] data, int offset, int length) {
        byte[] b = new byte[length];
        System.arraycopy(data, offset, b, 0, length);
        return b;
    }
}
