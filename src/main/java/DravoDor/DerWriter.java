package DravoDor;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * Builds DER: elements written one after another into the writer's content. With a tag (a
 * SEQUENCE after startSequence, or any given to setTag) the writer's bytes are one element
 * wrapping that content; without one they are the content itself.
 */
class DerWriter {
    private ByteArrayOutputStream content = new ByteArrayOutputStream();
    private int tag = -1;

    public void startSequence() {
        this.tag = 0x30;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    /** An element: tag, DER length, value. */
    public void writeValue(byte[] value, int tag) {
        this.content.write(tag);
        byte[] len = BigInteger.valueOf(value.length).toByteArray();
        if (value.length < 128) {
            this.content.write(value.length);
        } else {
            int skip = len[0] == 0 ? 1 : 0;
            this.content.write(0x80 | len.length - skip);
            this.content.write(len, skip, len.length - skip);
        }
        this.content.write(value, 0, value.length);
    }

    public void writeInteger(int value) {
        writeValue(BigInteger.valueOf(value).toByteArray(), 2);
    }

    /** A dotted OBJECT IDENTIFIER, e.g. "1.2.840.10045.2.1". */
    public void writeOid(String oid) {
        String[] arcs = oid.split("\\.");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 1; i < arcs.length; i++) {
            long arc = Long.parseLong(arcs[i]) + (i == 1 ? 40 * Long.parseLong(arcs[0]) : 0);
            for (int shift = (63 - Long.numberOfLeadingZeros(arc | 1)) / 7 * 7; shift > 0; shift -= 7) {
                b.write((int) (arc >>> shift & 127) | 128);
            }
            b.write((int) (arc & 127));
        }
        writeValue(b.toByteArray(), 6);
    }

    /** A BIT STRING of whole bytes (no unused bits) under tag. */
    public void writeBits(byte[] bits, int tag) {
        byte[] value = new byte[bits.length + 1];
        System.arraycopy(bits, 0, value, 1, bits.length);
        writeValue(value, tag);
    }

    /** Closes the writer's element: its bytes become the content, and later writes follow it. */
    public void finish() {
        byte[] b = toByteArray();
        this.content = new ByteArrayOutputStream();
        this.content.write(b, 0, b.length);
        this.tag = -1;
    }

    public void append(DerWriter other) {
        appendEncoded(other.toByteArray());
    }

    /** Bytes already DER-encoded. */
    public void appendEncoded(byte[] der) {
        this.content.write(der, 0, der.length);
    }

    /** The content, without the writer's own tag and length. */
    public byte[] getContent() {
        return this.content.toByteArray();
    }

    public byte[] toByteArray() {
        if (this.tag < 0) {
            return getContent();
        }
        DerWriter w = new DerWriter();
        w.writeValue(getContent(), this.tag);
        return w.getContent();
    }

    public DerBytes toDerBytes() {
        return new DerBytes(toByteArray());
    }
}
