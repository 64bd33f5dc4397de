package DravoDor;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * The body of an SSH channel message read in its wire form: uint32, boolean, and strings that a
 * uint32 length precedes.
 */
class ChannelData {
    private final ByteBuffer buffer;

    ChannelData(byte[] body) {
        this.buffer = ByteBuffer.wrap(body);
    }

    /** The body of a data message: the bytes as one string. */
    static ChannelData ofData(byte[] data, int offset, int length) {
        return new ChannelData(ByteBuffer.allocate(4 + length).putInt(length).put(data, offset, length).array());
    }

    /** The body of an extended data message: the type, then the bytes as one string. */
    static ChannelData ofExtendedData(int type, byte[] data, int offset, int length) {
        return new ChannelData(ByteBuffer.allocate(8 + length).putInt(type).putInt(length).put(data, offset, length).array());
    }

    int readInt() {
        return buffer.getInt();
    }

    boolean readBoolean() {
        return buffer.get() != 0;
    }

    byte[] readByteString() {
        byte[] b = new byte[buffer.getInt()];
        buffer.get(b);
        return b;
    }

    String readString(String encoding) {
        try {
            return new String(readByteString(), encoding);
        } catch (UnsupportedEncodingException e) {
            throw ErrorFactory.wrap(e);
        }
    }

    void skipString() {
        int n = buffer.getInt();
        buffer.position(buffer.position() + n);
    }

    /** Writes a string in its wire form. */
    static void writeString(ByteArrayOutputStream out, byte[] value) {
        out.writeBytes(ByteBuffer.allocate(4).putInt(value.length).array());
        out.writeBytes(value);
    }
}
