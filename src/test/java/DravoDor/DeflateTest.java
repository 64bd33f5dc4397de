/*
 * Tests the DeflateCodec chunk compressor against java.util.zip in both directions, and the
 * BufferedDecoderStream raw-deflate reader against JDK output at several levels. Also checks the
 * decoder's CRC-32 check on close and its error codes for bad trees and cut-off input. Inputs come
 * from a seeded generator, so every run sees the same bytes.
 */
package DravoDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import org.junit.jupiter.api.Test;

class DeflateTest {

    /**
     * Random(7) is seeded, so the text is the same on each run. The repeated tokens compress well,
     * and the result is cut to exactly n bytes.
     */
    static byte[] text(int n) {
        StringBuilder sb = new StringBuilder();
        Random r = new Random(7);
        while (sb.length() < n) {
            sb.append(new String[] {"select ", "from ", "where ", "a", "b", "42 ", "\n"}[r.nextInt(7)]);
        }
        return sb.substring(0, n).getBytes();
    }

    static byte[] rawDeflate(byte[] data, int level) {
        // nowrap true gives raw deflate with no zlib header or checksum, which is the form
        // BufferedDecoderStream reads.
        Deflater d = new Deflater(level, true);
        d.setInput(data);
        d.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // The loop drains the deflater through a 4096-byte buffer until it reports the stream
        // finished.
        while (!d.finished()) {
            out.write(buf, 0, d.deflate(buf));
        }
        return out.toByteArray();
    }

    @Test
    void codecChunksDecompressAsOneStream() throws Exception {
        DeflateCodec sender = new DeflateCodec();
        DeflateCodec receiver = new DeflateCodec();
        // 70000 bytes is larger than deflate's 32 KB window and needs more than one block.
        byte[] first = text(70000);
        byte[] second = "second chunk".getBytes();
        byte[] c1 = sender.compress(first);
        byte[] c2 = sender.compress(second);
        // The same receiver decodes both chunks in order, so its state carries from one chunk to
        // the next.
        assertArrayEquals(first, receiver.decompress(c1, 0, c1.length));
        assertArrayEquals(second, receiver.decompress(c2, 0, c2.length));

        // the codec writes zlib, as java.util.zip reads it
        Inflater inflater = new Inflater();
        inflater.setInput(c1);
        byte[] out = new byte[first.length];
        assertEquals(first.length, inflater.inflate(out));
        assertArrayEquals(first, out);
    }

    @Test
    void emptyChunkIsAZlibStream() throws Exception {
        byte[] c = new DeflateCodec().compress(new byte[0]);
        Inflater inflater = new Inflater();
        inflater.setInput(c);
        assertEquals(0, inflater.inflate(new byte[8]));
        // The inflater consumed every byte of the chunk, so the empty chunk carries nothing after
        // the zlib stream.
        assertEquals(c.length, inflater.getTotalIn());
        assertEquals(0, new DeflateCodec().decompress(c, 0, c.length).length);
    }

    @Test
    void zlibFromTheJdkIsReadPieceByPiece() throws Exception {
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        // With syncFlush true, flush() ends the compressed data on a byte boundary. firstEnd
        // therefore marks a point where "hello " can be decoded alone.
        DeflaterOutputStream jdk = new DeflaterOutputStream(zlib, true);
        jdk.write("hello ".getBytes());
        jdk.flush();
        int firstEnd = zlib.size();
        jdk.write("world".getBytes());
        jdk.close();
        byte[] all = zlib.toByteArray();

        DeflateCodec codec = new DeflateCodec();
        assertEquals("hello ", new String(codec.decompress(all, 0, firstEnd)));
        assertEquals("world", new String(codec.decompress(all, firstEnd, all.length - firstEnd)));
        // An empty piece gives an empty result.
        assertEquals(0, codec.decompress(new byte[0], 0, 0).length);
    }

    @Test
    void huffmanDecoderStreamReadsJdkDeflate() throws Exception {
        byte[] data = text(100000);
        // level 0 gives stored blocks, a short input fixed codes, the rest dynamic codes
        for (byte[] input : new byte[][] {data, "abcabcabc".getBytes()}) {
            // Each input is run at levels 0, 1 and 9.
            for (int level : new int[] {0, 1, 9}) {
                byte[] packed = rawDeflate(input, level);
                BufferedDecoderStream in = new BufferedDecoderStream(new ByteArrayInputStream(packed));
                // A negative skip skips nothing and returns 0.
                assertEquals(0, in.skip(-1));
                assertArrayEquals(input, in.readAllBytes(), "level " + level);
                assertEquals(-1, in.read());
                // The position equals the packed length, so the decoder read exactly the
                // compressed bytes.
                assertEquals(packed.length, in.getPosition());
            }
        }
    }

    @Test
    void checksumIsCheckedOnClose() throws Exception {
        byte[] data = text(5000);
        byte[] packed = rawDeflate(data, 6);
        CRC32 crc = new CRC32();
        crc.update(data);
        // The expected CRC-32 is passed as an int. The check runs on close, not while reading.
        BufferedDecoderStream good = new BufferedDecoderStream(new ByteArrayInputStream(packed), new DecodeBuffer(), 100, (int) crc.getValue(), true);
        assertArrayEquals(data, good.readAllBytes());
        good.close();
        assertTrue(good.isClosed());

        BufferedDecoderStream bad = new BufferedDecoderStream(new ByteArrayInputStream(packed), new DecodeBuffer(), 100, (int) crc.getValue() + 1, true);
        bad.readAllBytes();
        // Reading the data succeeds, and the checksum one off from the real one fails only at
        // close, with code 127.
        assertEquals(127, assertThrows(Asn1Exception.class, bad::close).getCode());
    }

    @Test
    void badCodesAndTruncatedInputFail() {
        // The byte array {1, 2} is refused with code 101.
        assertEquals(101, assertThrows(Asn1Exception.class, () -> new HuffmanTree(new byte[] {1, 2})).getCode());
        assertNotNull(HuffmanTree.fixedLiteralTree());
        byte[] packed = rawDeflate(text(5000), 6);
        BufferedDecoderStream cut = new BufferedDecoderStream(new ByteArrayInputStream(Arrays.copyOf(packed, packed.length / 2)));
        // Half of the stream fails with code 199 instead of returning short data.
        assertEquals(199, assertThrows(Asn1Exception.class, cut::readAllBytes).getCode());
    }
}
