/*
 * Gives a compressed view of another input stream. Reads pull raw bytes from the source and push
 * them through a gzip or deflate compressor that writes into an in-memory buffer, then hand out
 * the compressed bytes. pending, position and end track the compressed bytes not yet returned, and
 * compressChunk refills them when they run out. When the source has no more data, compressChunk
 * finishes the compressor so its closing bytes are emitted. A chunk passed to the constructor is
 * compressed ahead of any source data.
 */
package DravoDor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

class CompressingInputStream extends InputStream {
    private InputStream source = null;
    private ByteArrayOutputStream output = new ByteArrayOutputStream();
    private byte[] pending = Constants.EMPTY_BYTES;
    private byte[] single = new byte[1];
    private int position = 0;
    private int end = 0;
    DeflaterOutputStream compressor = null;

    public CompressingInputStream(String encoding, byte[] chunk, InputStream s) {
        this.source = s;
        try {
            // Any encoding other than "deflate" (case ignored), including null, selects gzip.
            if (encoding == null || !encoding.equalsIgnoreCase("deflate")) {
                this.compressor = new GZIPOutputStream(this.output);
            } else {
                this.compressor = new DeflaterOutputStream(this.output);
            }
            if (chunk != null && chunk.length > 0) {
                this.compressor.write(chunk, 0, chunk.length);
            }
        } catch (Exception exception) {
        }
    }

    @Override
    public int read() throws IOException {
        // -1 means the stream is exhausted. Otherwise the byte is returned as 0..255.
        if (this.read(this.single) > 0) {
            return this.single[0] & 0xFF;
        }
        return -1;
    }

    @Override
    public int read(byte[] b) throws IOException {
        return this.read(b, 0, b.length);
    }

    @Override
    public int read(byte[] buffer, int index, int len) throws IOException {
        int count = 0;
        while (count < len) {
            if (this.bufferedCount() == 0) {
                this.compressChunk();
            }
            if (this.bufferedCount() == 0) break;
            int n = Math.min(len - count, this.bufferedCount());
            System.arraycopy(this.pending, this.position, buffer, index + count, n);
            count += n;
            this.position += n;
        }
        // Returns -1 only when nothing was copied and bytes were asked for; a zero-length request
        // returns 0.
        return count == 0 && len > 0 ? -1 : count;
    }

    @Override
    public int available() throws IOException {
        // Adds the compressed bytes still held to what the source reports as available.
        int size = this.bufferedCount() + this.source.available();
        if (size > 0) {
            return size;
        }
        return 0;
    }

    @Override
    public void close() throws IOException {
        this.source.close();
        this.source = null;
        // A compressor not yet finished by the last read is closed, releasing its deflater.
        if (this.compressor != null) {
            this.compressor.close();
            this.compressor = null;
        }
    }

    /**
     * Resets the held range first, so on return the buffer holds only fresh bytes or nothing. Once
     * the compressor has been finished it yields nothing more.
     */
    private void compressChunk() throws IOException {
        this.end = 0;
        this.position = 0;
        if (this.compressor == null) {
            return;
        }
        while (this.bufferedCount() == 0) {
            byte[] data = new byte[262144];
            int nRead = this.source.read(data, 0, data.length);
            if (nRead > 0) {
                this.compressor.write(data, 0, nRead);
                // The flush pushes compressed output for each source read. If the deflater still
                // holds everything, the output stays empty and the loop reads the source again.
                this.compressor.flush();
                if (this.output.size() > 0) {
                    this.pending = this.output.toByteArray();
                    this.end = this.pending.length;
                    this.output.reset();
                }
                continue;
            }
            // A read that returns no bytes while the source still reports bytes available is
            // retried; otherwise the input is treated as ended.
            if (this.source.available() != 0) continue;
            this.compressor.flush();
            // finish writes out the remaining compressed data, including the gzip trailer when
            // gzip is used. Clearing compressor afterwards makes later calls return with an empty
            // buffer.
            this.compressor.finish();
            this.compressor.close();
            this.compressor = null;
            byte[] b = this.output.toByteArray();
            // When finishing produced no bytes, the buffer stays empty and read returns what it
            // has, or -1.
            if (b.length <= 0) break;
            this.pending = b;
            this.end = b.length;
            break;
        }
    }

    private int bufferedCount() {
        return this.end - this.position;
    }
}
