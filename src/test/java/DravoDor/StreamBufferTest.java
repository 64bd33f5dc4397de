/*
 * Checks that StreamBuffer writes to the file named by fileName inside the directory given to
 * open, or to a stream passed to open instead, and that an existing file is replaced only when the
 * third argument of open is true.
 */
package DravoDor;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamBufferTest {

    @TempDir
    Path dir;

    @Test
    void downloadGoesToTheLocalFile() throws Exception {
        byte[] data = "downloaded content".repeat(100).getBytes();
        StreamBuffer sb = new StreamBuffer(0);
        sb.fileName = "file.bin";
        sb.input = new ByteArrayInputStream(data);
        sb.open(dir.toString(), null, false);
        byte[] buf = new byte[256];
        int n;
        // Copies input to output until read returns 0 or less; the final count shows both read and
        // write adding to getBytesTransferred, giving twice the data length.
        while ((n = sb.read(buf)) > 0) {
            sb.write(java.util.Arrays.copyOf(buf, n));
        }
        sb.close(false);
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("file.bin")));
        assertEquals(2 * data.length, sb.getBytesTransferred());
    }

    @Test
    void existingFileNeedsOverwriteAndAGivenStreamWins() throws Exception {
        Files.write(dir.resolve("file.bin"), new byte[] {1});
        StreamBuffer sb = new StreamBuffer(0);
        sb.fileName = "file.bin";
        // Without overwrite an existing file makes open fail with code 613 and leaves the file as
        // it was.
        Asn1Exception e = assertThrows(Asn1Exception.class, () -> sb.open(dir.toString(), null, false));
        assertEquals(613, e.getCode());
        assertArrayEquals(new byte[] {1}, Files.readAllBytes(dir.resolve("file.bin")));

        ByteArrayOutputStream given = new ByteArrayOutputStream();
        // A given stream is written to even though the file exists.
        sb.open(dir.toString(), given, false);
        sb.write(new byte[] {5, 6});
        assertArrayEquals(new byte[] {5, 6}, given.toByteArray());

        // With the third argument true the file is replaced; the trailing slash on the directory
        // still reaches the same file.
        sb.open(dir.toString() + "/", null, true);
        sb.write(new byte[] {9});
        sb.close(false);
        assertArrayEquals(new byte[] {9}, Files.readAllBytes(dir.resolve("file.bin")));
    }
}
