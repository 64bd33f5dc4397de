/*
 * Runs a single BufferedCopier stage inside a StreamPipeline over in-memory input and output, and
 * checks that the stage undoes XZ-style filters. The input is prepared with the xz library's own
 * encoders (X86 and DeltaEncoder), so a correct stage must return the original bytes exactly. The
 * descriptor type picks the filter and the header carries its settings; a type matching neither
 * filter must pass the bytes through unchanged. Reads are capped at a few thousand bytes, or cut
 * to 1 to 64 bytes in one test, so the stage must keep state across chunk boundaries.
 */
package DravoDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.tukaani.xz.delta.DeltaEncoder;
import org.tukaani.xz.simple.X86;

class BufferedCopierTest {

    /** The stage's input: bytes of a stream, a few at a time. */
    static class Source implements ByteChunkSink {
        /**
         * Subclasses read this stream directly to change how many bytes each call hands over.
         */
        final ByteArrayInputStream in;

        Source(byte[] data) {
            in = new ByteArrayInputStream(data);
        }

        /**
         * At most 5000 bytes per call, so the stage sees many short reads; returns -1 once the
         * stream is exhausted.
         */
        public int readInto(byte[] buffer, int offset, int length) {
            return in.read(buffer, offset, Math.min(length, 5000));
        }

        public void writeFrame(byte[] data, int offset, int length, int state, int protocol) {
        }

        public void writeBytes(byte[] data) {
        }

        public void reportError(Asn1Exception error) {
        }

        public void finish() {
        }

        public void setBlocking(boolean blocking) {
        }

        public void reset() {
        }
    }

    /** The stage's output. */
    static class Target implements PositionedSink {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public void write(byte[] data, int offset, int len) {
            out.write(data, offset, len);
        }

        /**
         * Size and position both report the bytes written so far, because output only ever
         * appends.
         */
        public long getSize() {
            return out.size();
        }

        public void setPosition(long pos) {
        }

        public OutputStream getStream() {
            return out;
        }

        public long getPosition() {
            return out.size();
        }
    }

    /**
     * Wraps the filtered bytes in a Source that caps each read at 5000 bytes.
     */
    static byte[] run(long type, byte[] header, byte[] filtered) {
        return run(type, header, new Source(filtered));
    }

    /**
     * Builds a one-stage pipeline: descriptor type, header, one input and one output are set
     * before run, which returns once the input is consumed; the result is whatever reached the
     * target.
     */
    static byte[] run(long type, byte[] header, ByteChunkSink source) {
        StreamPipeline pipeline = new StreamPipeline();
        BufferedCopier copier = new BufferedCopier(false, pipeline);
        copier.setDescriptor(new PipelineStage.Descriptor(type));
        copier.setHeader(header);
        copier.inputs.add(source);
        Target target = new Target();
        copier.outputs.add(target);
        pipeline.run();
        return target.out.toByteArray();
    }

    /**
     * Random(3) keeps the data the same on every run; 0xE8 is planted every 97 bytes so the X86
     * filter has places to rewrite, and the first test checks that it did.
     */
    static byte[] sample() {
        byte[] data = new byte[300003];
        new Random(3).nextBytes(data);
        for (int i = 0; i < data.length; i += 97) {
            data[i] = (byte) 0xE8;
        }
        return data;
    }

    @Test
    void bcjX86FilteredDataIsDecodedBack() {
        byte[] data = sample();
        byte[] filtered = data.clone();
        // Encodes in place starting from offset 0; a positive return means bytes were processed.
        int done = new X86(true, 0).code(filtered, 0, filtered.length);
        assertTrue(done > 0 && !java.util.Arrays.equals(data, filtered));
        assertArrayEquals(data, run(50528515L, new byte[0], filtered));
    }

    @Test
    void bcjX86IsWholeOverShortReads() {
        byte[] data = sample();
        byte[] filtered = data.clone();
        new X86(true, 0).code(filtered, 0, filtered.length);
        Random sizes = new Random(5);
        // Read sizes from 1 to 64 come from a seeded Random, so chunk boundaries fall mid-record
        // but are repeatable.
        assertArrayEquals(data, run(50528515L, new byte[0], new Source(filtered) {
            @Override
            public int readInto(byte[] buffer, int offset, int length) {
                return in.read(buffer, offset, Math.min(length, 1 + sizes.nextInt(64)));
            }
        }));
    }

    @Test
    void aStageOfNeitherTypeCopiesTheBytes() {
        byte[] data = sample();
        // Type 0 with an empty header must copy the input byte for byte.
        assertArrayEquals(data, run(0L, new byte[0], data));
    }

    @Test
    void deltaFilteredDataIsDecodedBackWithItsDistance() {
        byte[] data = sample();
        byte[] filtered = new byte[data.length];
        new DeltaEncoder(4).encode(data, 0, data.length, filtered);
        // The test expects a header byte of 3 to undo an encoding made with distance 4, and a byte
        // of 0 to give different output, so the header byte decides the distance.
        assertArrayEquals(data, run(3L, new byte[] {3}, filtered));
        assertFalse(java.util.Arrays.equals(data, run(3L, new byte[] {0}, filtered)));
    }
}
