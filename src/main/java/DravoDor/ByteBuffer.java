/*
 * Keeps Buffer data in one array grown on demand; getBytes hands out that array itself.
 */
package DravoDor;

/**
 * A byte array that doubles when full.
 */
class ByteBuffer implements Buffer {
    private byte[] bytes = new byte[256];
    private int count = 0;

    public void append(byte[] data, int offset, int length) {
        if (count + length > bytes.length) {
            // Grows to at least count + length: 256 full plus 300 gives 556, not 512.
            bytes = java.util.Arrays.copyOf(bytes, Math.max(bytes.length * 2, count + length));
        }
        System.arraycopy(data, offset, bytes, count, length);
        count += length;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int length() {
        return count;
    }

    public void remove(int offset, int length) {
        // Shifts the tail down over the removed range; the array never shrinks.
        System.arraycopy(bytes, offset + length, bytes, offset, count - offset - length);
        count -= length;
    }

    public void clear() {
        count = 0;
    }
}
