package DravoDor;

/**
 * A filter that decodes a buffer in place, from its start.
 */
abstract class BlockDecoder {
    /**
     * Takes the coder properties.
     */
    void init(byte[] properties) {
    }

    abstract void reset();

    /**
     * Decodes buffer[0..length) in place and returns how many bytes from the start are final; the
     * rest needs the bytes that follow.
     */
    abstract int decode(byte[] buffer, int length, boolean last);
}
