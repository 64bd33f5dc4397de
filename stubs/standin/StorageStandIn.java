// Base of the cloud-storage stand-ins (tests and README runs only): an HTTP server on 127.0.0.1
// that serves the files of a folder, keeps what it received and refuses requests whose
// credentials it cannot check.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A store stand-in: subclasses answer the requests in the shapes of their store. */
public abstract class StorageStandIn {
    /** One request as the stand-in got it. */
    public static class Received {
        public final String method;
        public final String uri;
        public final Map<String, List<String>> headers;

        Received(String method, String uri, Map<String, List<String>> headers) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : this.headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    protected final File folder;
    private final HttpServer server;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
    /** When not negative, the next file read breaks off after this many bytes. */
    protected volatile int breakAfter = -1;

    protected StorageStandIn(int port, File folder) throws IOException {
        this.folder = folder;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", ex -> {
            try {
                this.received.add(new Received(ex.getRequestMethod(), ex.getRequestURI().toString(),
                        new LinkedHashMap<String, List<String>>(ex.getRequestHeaders())));
                handle(ex);
            } catch (Exception e) {
                try {
                    answer(ex, 500, "text/plain", String.valueOf(e));
                } catch (IOException headersSent) {
                    // the answer had begun: the client sees it cut short
                }
            } finally {
                ex.close();
            }
        });
    }

    protected abstract void handle(HttpExchange ex) throws Exception;

    @SuppressWarnings("unchecked")
    public <T extends StorageStandIn> T start() {
        this.server.start();
        return (T) this;
    }

    public void stop() {
        this.server.stop(0);
    }

    public int getPort() {
        return this.server.getAddress().getPort();
    }

    /** http://127.0.0.1:port/ */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public List<Received> getReceived() {
        return this.received;
    }

    /** The next file read sends this many bytes and then breaks off. */
    public void breakNextReadAfter(int bytes) {
        this.breakAfter = bytes;
    }

    /** The decoded query parameters. */
    protected static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String p : raw.split("&")) {
                int eq = p.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), StandardCharsets.UTF_8);
                q.put(k, eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** The files below the folder, as "/" paths relative to it, sorted. */
    protected List<String> files(File root) {
        List<String> out = new ArrayList<String>();
        collect(root, "", out);
        Collections.sort(out);
        return out;
    }

    private static void collect(File dir, String prefix, List<String> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File c : children) {
            if (c.isDirectory()) {
                collect(c, prefix + c.getName() + "/", out);
            } else {
                out.add(prefix + c.getName());
            }
        }
    }

    /** The bytes of a file, a range of them when asked ("bytes=a-b"), as 200 or 206. */
    protected void sendFile(HttpExchange ex, File file, String range) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        int from = 0;
        int to = data.length - 1;
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            String[] ab = range.substring(6).split("-");
            from = Integer.parseInt(ab[0]);
            if (ab.length > 1 && !ab[1].isEmpty()) {
                to = Math.min(to, Integer.parseInt(ab[1]));
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
        }
        int length = Math.max(0, to - from + 1);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(status, length == 0 ? -1 : length);
        OutputStream out = ex.getResponseBody();
        int cut = this.breakAfter;
        if (cut >= 0 && cut < length) {
            this.breakAfter = -1;
            out.write(data, from, cut);
            out.flush();
            // the connection breaks off: the client sees fewer bytes than announced
            throw new IOException("read broken off after " + cut + " bytes");
        }
        out.write(data, from, length);
        out.close();
    }

    protected static void answer(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    protected static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
