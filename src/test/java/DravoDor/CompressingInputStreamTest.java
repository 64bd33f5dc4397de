/*
 * Tests that the stream compresses a prefix followed by the wrapped body into one output that the
 * JDK's GZIP and zlib readers restore, and that reads after the end keep returning -1.
 */
package DravoDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import org.junit.jupiter.api.Test;

class CompressingInputStreamTest {

    @Test
    void gzipBodyIsRestoredByTheJdkAndEnds() throws Exception {
        byte[] body = "name=value&".repeat(5000).getBytes();
        // The prefix bytes come out ahead of the body, inside the same compressed stream.
        CompressingInputStream s = new CompressingInputStream("gzip", "first;".getBytes(), new ByteArrayInputStream(body));
        // The preemptive timeout makes a stream that never reports its end fail the test instead
        // of hanging it.
        byte[] gz = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> s.readAllBytes());
        assertEquals(-1, s.read());
        assertEquals(-1, s.read(new byte[8], 0, 8));
        byte[] back = new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes();
        assertEquals("first;" + new String(body), new String(back));
    }

    @Test
    void deflateOnRequestAndSingleByteReads() throws Exception {
        // The method name is matched ignoring case, and a null prefix adds nothing. The output is
        // zlib, since InflaterInputStream expects a zlib header by default.
        CompressingInputStream s = new CompressingInputStream("DEFLATE", null, new ByteArrayInputStream("abc".getBytes()));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int b;
        while ((b = s.read()) != -1) {
            out.write(b);
        }
        InputStream in = new InflaterInputStream(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("abc", new String(in.readAllBytes()));
    }
}
