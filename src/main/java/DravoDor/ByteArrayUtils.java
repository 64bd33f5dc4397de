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
}
