package DravoDor;

/**
 * Bits of the bytes appended so far, least significant bit of each byte first (the deflate
 * order).
 */
class BitInput {
    private byte[] data = new byte[0];
    private int position = 0;
    private int end = 0;
    private int bits = 0;
    private int bitCount = 0;

    void append(byte[] bytes, int offset, int length) {
        if (end + length > data.length) {
            byte[] grown = new byte[Math.max(2 * (end - position), end - position + length)];
            System.arraycopy(data, position, grown, 0, end - position);
            end -= position;
            position = 0;
            data = grown;
        }
        System.arraycopy(bytes, offset, data, end, length);
        end += length;
    }

    /**
     * The next count (at most 16) bits, or -1 when fewer are available.
     */
    int peekBits(int count) {
        while (bitCount < count) {
            if (position == end) {
                return -1;
            }
            bits |= (data[position++] & 0xFF) << bitCount;
            bitCount += 8;
        }
        return bits & ((1 << count) - 1);
    }

    void dropBits(int count) {
        bits >>>= count;
        bitCount -= count;
    }

    int getAvailableBits() {
        return bitCount + 8 * (end - position);
    }

    void skipToByte() {
        dropBits(bitCount & 7);
    }

    /**
     * Up to count whole bytes after the current byte boundary, taken out of the input.
     */
    byte[] takeBytes(int count) {
        skipToByte();
        byte[] taken = new byte[Math.min(count, getAvailableBits() / 8)];
        for (int i = 0; i < taken.length; i++) {
            taken[i] = (byte) peekBits(8);
            dropBits(8);
        }
        return taken;
    }
}
