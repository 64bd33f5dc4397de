package DravoDor;

/**
 * A growable byte buffer over the storage its subclass creates. writeBytes and readBytes carry
 * byte arrays as a 4-byte big-endian length (-1 for null) followed by the bytes; readBytes reads
 * from a position that starts at the front.
 */
abstract class AbstractBuffer {
    private final Buffer buffer = createBuffer();
    private int readPosition = 0;

    protected abstract Buffer createBuffer();

    public void append(byte[] bytes) {
        append(bytes, 0, bytes.length);
    }

    public void append(byte[] bytes, int offset, int length) {
        buffer.append(bytes, offset, length);
    }

    /**
     * The storage itself: only the first length() bytes are data.
     */
    public byte[] getBytes() {
        return buffer.getBytes();
    }

    public int length() {
        return buffer.length();
    }

    public void remove(int offset, int length) {
        buffer.remove(offset, length);
    }

    public void clear() {
        buffer.clear();
        readPosition = 0;
    }

    public byte[] toByteArray() {
        return java.util.Arrays.copyOf(buffer.getBytes(), buffer.length());
    }

    public void writeBytes(byte[] data) {
        int length = data == null ? -1 : data.length;
        append(new byte[] {(byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length});
        if (data != null) {
            append(data);
        }
    }

    public byte[] readBytes() {
        byte[] bytes = buffer.getBytes();
        int length = 0;
        for (int i = 0; i < 4; i++) {
            length = (length << 8) | (bytes[readPosition++] & 0xFF);
        }
        if (length < 0) {
            return null;
        }
        readPosition += length;
        return java.util.Arrays.copyOfRange(bytes, readPosition - length, readPosition);
    }
}
