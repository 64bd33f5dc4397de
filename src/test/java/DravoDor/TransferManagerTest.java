/*
 * Downloads a file over FTPS from a local FtpStandIn server with TransferManager and checks both
 * the saved bytes and the exact order of callbacks. start() writes 150000 seeded random bytes into
 * a served folder and starts the server for the account that CONNECTION answers with; stop() shuts
 * it down after each test. Recorder implements all five listener interfaces and turns the
 * callbacks it records into text lines, so one list comparison checks the order of events across
 * all of them. The second test runs cancellation, the overwrite setting, reset() and an unknown
 * setting on one manager, so each step sees the settings the step before it left.
 */
package DravoDor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.FtpStandIn;

/** Downloads through TransferManager from the FTP stand-in, with a listener of every listener kind. */
class TransferManagerTest {
    /**
     * Fresh for each test. It holds the served folder and the download target copy.bin, so files
     * written by one test never reach the next.
     */
    @TempDir
    Path dir;
    private FtpStandIn ftp;
    private byte[] content;
    private String uri;

    /**
     * Answers only the User and Password names, with the same account that start() gives the
     * server. Every other property name yields null, and no logger is supplied.
     */
    private static final ConnectionProps CONNECTION = new ConnectionProps() {
        @Override
        public String getProperty(String name) {
            return name.equals("User") ? "joe" : name.equals("Password") ? "s3cret" : null;
        }

        @Override
        public Logger getLogger() {
            return null;
        }
    };

    /** Notes every event as text; cancels at chunk cancelAt. */
    static class Recorder implements TransferEvents, TransferListener, ProgressHandler, ProgressListener, OperationProgressListener {
        final List<String> events = new ArrayList<String>();
        /**
         * -1 never equals a chunk number, because chunks are counted from 1 (as "chunk 1/3"
         * shows), so by default nothing is cancelled.
         */
        int cancelAt = -1;

        public void onChunk(int processed, int total, boolean[] cancel) {
            events.add("chunk " + processed + "/" + total);
            // Assigned on every chunk rather than only set, so the flag is true only on the chunk
            // numbered cancelAt. The one-element array carries the answer back to the caller.
            cancel[0] = processed == cancelAt;
        }

        public void onStatus(int code, String url, String status, long bytes, String diag, String localFile, String lastOp) {
            events.add("status " + code + " " + status + " " + bytes);
        }

        public void onStart(TransferSession s) {
            events.add("start " + s.getUri());
        }

        public void onFinish(TransferSession s) {
            events.add("finish " + s.getSize());
        }

        public void onCancel(TransferSession s) {
            events.add("cancel");
        }

        public void onProgress(TransferSession s, TransferStatus st) {
            events.add("progress " + st.getBytes() + " " + st.getPercent() + "%");
        }

        public void onError(TransferSession s, TransferStatus st, Exception e) {
            events.add("error");
        }

        public void onItemComplete(TransferSession s, TransferStatus st) {
            events.add("complete");
        }

        public void onMessage(String message) {
        }

        public void notifyCode(int code, String text) {
            events.add("code " + code);
        }

        public void notifyWithArgs(String a, String b, String c, String[] args) {
        }

        public void notifyMessage(String a, String b, String c) {
        }

        public void notifyDetailed(String a, String b, String c, String d) {
        }

        public void notifyCount(String a, String b, int count) {
        }

        public void notifyName(String name) {
        }

        public void notifyRange(long start, int offset, int length, boolean[] flags) {
            events.add("range " + start + "+" + length);
        }

        public void onEvent(int startDepth, String query, int percent, String path, String text, String file, String attr, int level, int mode, int total) {
            events.add("event " + percent);
        }

        public void onProgress(long total, int percent) {
            events.add("bytes " + total);
        }

        public void onMessage(int level, String msg) {
        }
    }

    @BeforeEach
    void start() throws Exception {
        File root = Files.createDirectories(dir.resolve("served")).toFile();
        // 150000 is not a multiple of the 65536-byte buffer the tests set, so the last chunk is
        // partial. The fixed seed 7 gives the same content on every run.
        content = new byte[150000];
        new Random(7).nextBytes(content);
        Files.write(new File(root, "data.bin").toPath(), content);
        // The port is read back through getPort rather than fixed, since 0 is passed in.
        ftp = new FtpStandIn(0, root, "joe", "s3cret").start();
        uri = "ftps://127.0.0.1:" + ftp.getPort() + "/data.bin";
    }

    @AfterEach
    void stop() {
        ftp.stop();
    }

    @Test
    void transferReportsProgressToEveryListenerAndKeepsTheBytes() throws Exception {
        Recorder r = new Recorder();
        TransferManager tm = new TransferManager(r, CONNECTION);
        tm.config("BufferSize=65536");
        Path local = dir.resolve("copy.bin");
        assertTrue(tm.download(uri, local.toString()));
        assertArrayEquals(content, Files.readAllBytes(local));
        // Each chunk reports chunk, range, event, bytes and progress, in that order. The ranges
        // are 0+65536, 65536+65536 and 131072+18928, since 150000 - 131072 = 18928. Percentages
        // are truncated: 65536/150000 = 43.69% gives 43, and 131072/150000 = 87.38% gives 87.
        // Status, complete, finish and the closing code 0 come only after the last chunk.
        assertEquals(List.of("start " + uri,
                "chunk 1/3", "range 0+65536", "event 43", "bytes 65536", "progress 65536 43%",
                "chunk 2/3", "range 65536+65536", "event 87", "bytes 131072", "progress 131072 87%",
                "chunk 3/3", "range 131072+18928", "event 100", "bytes 150000", "progress 150000 100%",
                "status 0 OK 150000", "complete", "finish 150000", "code 0"), r.events);
    }

    @Test
    void cancelOverwriteAndUnknownSettings() throws Exception {
        Recorder r = new Recorder();
        r.cancelAt = 2;
        TransferManager tm = new TransferManager(r, CONNECTION);
        tm.config("BufferSize=65536");
        Path local = dir.resolve("copy.bin");
        // Cancelling at chunk 2 makes download return false with 131072 bytes counted and no third
        // chunk reported. Neither copy.bin nor copy.bin.part is left behind.
        assertFalse(tm.download(uri, local.toString()));
        assertFalse(Files.exists(local) || Files.exists(dir.resolve("copy.bin.part")));
        assertTrue(r.events.containsAll(List.of("status 1 Cancelled 131072", "cancel")) && !r.events.contains("chunk 3/3"), r.events.toString());

        // With an existing target and OverwriteOnRename=false, the download must fail with an
        // AuthException that mentions the file exists, and the old text must stay. cancelAt goes
        // back to -1 so that the failure comes from the rename rule and not from cancelling.
        Files.writeString(local, "older");
        tm.config("OverwriteOnRename=false");
        r.cancelAt = -1;
        AuthException e = assertThrows(AuthException.class, () -> tm.download(uri, local.toString()));
        assertTrue(e.getMessage().contains("exists"), e.getMessage());
        assertEquals("older", Files.readString(local));
        // After reset(), OverwriteOnRename reads true again. Calling config with a bare name and
        // no '=' returns the current value as text.
        tm.reset();
        assertEquals("true", tm.config("OverwriteOnRename"));
        assertTrue(tm.download(uri, local.toString()));
        assertArrayEquals(content, Files.readAllBytes(local));

        // A setting name TransferManager does not know is refused with an Asn1Exception whose code
        // is 202.
        Asn1Exception unknown = assertThrows(Asn1Exception.class, () -> tm.config("StorageClass=cold"));
        assertEquals(202, unknown.getCode());
    }
}
