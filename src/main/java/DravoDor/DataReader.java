package DravoDor;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Reads BER, definite or indefinite length, element by element: enter a constructed element,
 * read the values inside it, leave it. Each element is decoded by an Asn1Decoder.
 */
class DataReader {
    private final byte[] data;
    private int pos;
    private final Deque<Element> open = new ArrayDeque<Element>();

    DataReader(byte[] data) {
        this.data = data;
    }

    /** Moves into the next element, which must have the tag given (the constructed bit aside). */
    public void enter(int tag) {
        Element e = next(tag, true);
        this.open.push(e);
        this.pos = e.indefinite ? e.start + 2 : e.end - e.contentLength;
    }

    /** Moves past the end of the element entered last. */
    public void leave() {
        this.pos = this.open.pop().end;
    }

    /** Whether the element entered last holds more values after the current position. */
    public boolean hasNext() {
        return this.open.isEmpty() ? this.pos < this.data.length : this.open.peek().hasMoreContent(this.data, this.pos);
    }

    /** The next value as text (any string type; UTF-8). */
    public String readString() {
        return new String(next(0, false).contents, StandardCharsets.UTF_8);
    }

    /** The next value, an INTEGER. */
    public int readInt() {
        return new BigInteger(next(2, true).contents).intValue();
    }

    private Element next(int tag, boolean check) {
        Element e = new Element();
        e.setExpectedTag(tag);
        e.setCheckTag(check);
        e.start = this.pos;
        e.end = e.decodeAt(this.data, this.pos);
        if (!e.complete) {
            throw new CodedException(447, "No more data.");
        }
        this.pos = e.end;
        return e;
    }

    /** An Asn1Decoder that also reads indefinite-length content: the elements up to 00 00. */
    private static class Element extends Asn1Decoder {
        int start;
        int end;

        @Override
        protected int readContent(byte[] data, int offset) {
            if (!this.indefinite) {
                return super.readContent(data, offset);
            }
            int from = offset;
            while (offset + 1 < data.length && (data[offset] != 0 || data[offset + 1] != 0)) {
                Element child = new Element();
                child.setCheckTag(false);
                int next = child.decodeAt(data, offset);
                if (!child.complete) {
                    return from;
                }
                offset = next;
            }
            if (offset + 1 >= data.length) {
                return from;
            }
            this.contents = ByteArrayUtils.subArray(data, from, offset - from);
            return readEndOfContents(data, offset);
        }
    }
}
