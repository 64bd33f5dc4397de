package DravoDor;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes a zlib (RFC 1950) stream. With sync flush, flush writes out everything given so far.
 */
class ZlibOutputStream extends DeflaterOutputStream {
    private boolean syncFlush = false;

    ZlibOutputStream(OutputStream out) {
        super(out);
    }

    void setSyncFlush(boolean syncFlush) {
        this.syncFlush = syncFlush;
    }

    void setLevel(int level) {
        def.setLevel(level);
    }

    @Override
    public void flush() throws IOException {
        if (syncFlush && !def.finished()) {
            int n;
            // A call that only applies a new level gives nothing: the stream has no header yet then.
            while ((n = def.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH)) > 0 || def.getBytesWritten() == 0) {
                out.write(buf, 0, n);
            }
        }
        out.flush();
    }
}
