package DravoDor;

/**
 * The storage behind an AbstractBuffer: bytes appended at the end and removed from anywhere.
 */
interface Buffer {
    void append(byte[] bytes, int offset, int length);

    /**
     * The storage itself; only the first length() bytes are data.
     */
    byte[] getBytes();

    int length();

    void remove(int offset, int length);

    void clear();
}
