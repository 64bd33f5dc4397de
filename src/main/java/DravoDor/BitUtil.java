package DravoDor;

final class BitUtil {
    private BitUtil() {
    }

    /**
     * The low 16 bits in reverse order: 0x0001 gives 0x8000.
     */
    static int reverse(int value) {
        return Integer.reverse(value) >>> 16;
    }
}
