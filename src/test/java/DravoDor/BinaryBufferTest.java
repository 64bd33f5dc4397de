/*
 * Checks BinaryBuffer two ways: length-framed arrays read back in write order, and a growable
 * pending buffer that appends and drops bytes from its front.
 */
package DravoDor;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BinaryBufferTest {

    @Test
    void framedBytesReadBackInOrder() {
        BinaryBuffer out = new BinaryBuffer();
        out.writeBytes("payload".getBytes());
        // A null array survives the round trip as null, distinct from the empty array after it.
        out.writeBytes(null);
        out.writeBytes(new byte[0]);

        BinaryBuffer in = new BinaryBuffer(out.toByteArray());
        assertArrayEquals("payload".getBytes(), in.readBytes());
        assertNull(in.readBytes());
        assertArrayEquals(new byte[0], in.readBytes());
    }

    @Test
    void pendingBytesGrowAndLeaveFromTheFront() {
        BinaryBuffer b = new BinaryBuffer();
        byte[] big = new byte[300];
        big[299] = 7;
        b.append("5 hel".getBytes());
        b.append(big);
        // Dropping the two leading bytes leaves 5 + 300 - 2 = 303, and the 7 at index 299 shifts
        // to 302.
        b.remove(0, 2);
        assertEquals(303, b.length());
        assertEquals('h', b.getBytes()[0]);
        assertEquals(7, b.getBytes()[302]);
        b.clear();
        assertEquals(0, b.length());
    }
}
