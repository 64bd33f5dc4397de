/*
 * Builds a buffer that is empty or filled from a whole byte array or a slice of one; createBuffer
 * supplies a ByteBuffer as its storage.
 */
package DravoDor;

class BinaryBuffer extends AbstractBuffer {

    BinaryBuffer() {
    }

    BinaryBuffer(byte[] bytes, int offset, int length) {
        this();
        append(bytes, offset, length);
    }

    BinaryBuffer(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    @Override
    protected Buffer createBuffer() {
        return new ByteBuffer();
    }
}
