/*
 * Checks LzmaEncoder by decoding its output with the xz library's LZMAInputStream, an independent
 * decoder. encode drives one block: load the whole input into the match finder window, mark it
 * finishing, encode, then finish the range encoder and copy its bytes out; decode rebuilds the
 * properties byte from the same lc, lp and pb.
 */
package DravoDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import org.junit.jupiter.api.Test;
import org.tukaani.xz.LZMAInputStream;

class LzmaEncoderTest {

    static byte[] encode(byte[] data, int mode, int lc, int lp, int pb, int dictSize) throws Exception {
        RangeEncoder rc = new RangeEncoder(1 << 17);
        LzmaEncoder encoder = LzmaEncoder.create(rc, lc, lp, pb, mode, dictSize, 64, 0, 0, 0);
        // The window must take the whole input at once; the test then expects encodeOneBlock to
        // return false with getNowPos equal to the input length.
        assertEquals(data.length, encoder.getMatchFinder().fillWindow(data, 0, data.length));
        encoder.getMatchFinder().setFinishing();
        assertFalse(encoder.encodeOneBlock());
        assertEquals(data.length, encoder.getNowPos());
        rc.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        rc.write(out);
        return out.toByteArray();
    }

    static byte[] decode(byte[] packed, int size, int lc, int lp, int pb, int dictSize) throws Exception {
        // Packs the parameters as (pb * 5 + lp) * 9 + lc; for lc=3, lp=0, pb=2 this is (10 + 0) *
        // 9 + 3 = 93.
        byte props = (byte) ((pb * 5 + lp) * 9 + lc);
        // Raw LZMA has no header here, so the size, properties and dictionary size must match the
        // values encode used.
        return new LZMAInputStream(new ByteArrayInputStream(packed), size, props, dictSize).readAllBytes();
    }

    @Test
    void fastAndNormalOutputIsDecodedByXz() throws Exception {
        byte[] data = DeflateTest.text(200000);
        for (int mode : new int[] {1, 2}) {
            byte[] packed = encode(data, mode, 3, 0, 2, 1 << 20);
            // On the repeated text each mode must shrink the data to under a quarter of its length
            // and decode back unchanged.
            assertTrue(packed.length < data.length / 4, "mode " + mode + ": " + packed.length);
            assertArrayEquals(data, decode(packed, data.length, 3, 0, 2, 1 << 20), "mode " + mode);
        }
    }

    @Test
    void literalContextsAndLongRunsDecode() throws Exception {
        byte[] data = new byte[70000];
        // A fixed seed gives the same random bytes on each run, so a failure can be repeated.
        new java.util.Random(5).nextBytes(data);
        // long runs and repeated blocks give matches past the nice length and repeated distances
        java.util.Arrays.fill(data, 1000, 5000, (byte) 'x');
        // Copying the first 20000 bytes, which include the run of 'x', to offset 40000 makes a
        // long repeat at a fixed distance.
        System.arraycopy(data, 0, data, 40000, 20000);
        for (int mode : new int[] {1, 2}) {
            // lc=0, lp=2, pb=0 gives the properties byte (0 * 5 + 2) * 9 + 0 = 18, testing literal
            // position bits instead of context bits.
            byte[] packed = encode(data, mode, 0, 2, 0, 1 << 16);
            assertArrayEquals(data, decode(packed, data.length, 0, 2, 0, 1 << 16), "mode " + mode);
        }
        // The test expects create to reject mode 3 with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> LzmaEncoder.create(new RangeEncoder(16), 3, 0, 2, 3, 1 << 16, 64, 0, 0, 0));
    }
}
