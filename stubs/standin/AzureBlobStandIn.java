// Stand-in for Azure Blob storage and Data Lake Gen2 (tests and README runs only): an HTTP server
// on 127.0.0.1 whose containers (file systems) are the subfolders of a folder; it answers List
// Blobs, List Paths, Get Blob Properties and (ranged) Get Blob / Read, and checks the SharedKey
// signature or the SAS signature of each request.
package standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Azure Blob stand-in. {@code GET /container?restype=container&comp=list} lists the blobs
 * (prefix, delimiter, marker; {@code pageSize} entries a page, the next page's start as
 * NextMarker); {@code GET /filesystem?resource=filesystem} lists paths (directory, recursive,
 * continuation) as Data Lake Gen2 JSON; {@code HEAD /container/blob} gives its Content-Length; {@code GET
 * /container/blob} its bytes, the x-ms-range of them as 206. A request must carry
 * {@code Authorization: SharedKey account:signature} signed with the account key, or the SAS's
 * {@code sig}; else 403.
 */
public class AzureBlobStandIn extends StorageStandIn {
    private final String account;
    private final String key;
    private final String sasSig;
    private int pageSize = 1000;

    /** account and key (base64) for SharedKey; sasSig the sig a SAS must carry (null: none). */
    public AzureBlobStandIn(int port, File folder, String account, String key, String sasSig) throws IOException {
        super(port, folder);
        this.account = account;
        this.key = key;
        this.sasSig = sasSig;
    }

    public AzureBlobStandIn pageSize(int n) {
        this.pageSize = n;
        return this;
    }

    @Override
    protected void handle(HttpExchange ex) throws Exception {
        Map<String, String> q = query(ex);
        String path = ex.getRequestURI().getPath();
        if (!authorized(ex, path, q)) {
            answer(ex, 403, "application/xml", "<Error><Code>AuthenticationFailed</Code></Error>");
            return;
        }
        String[] parts = path.substring(1).split("/", 2);
        File container = new File(this.folder, parts[0]);
        if (!container.isDirectory()) {
            answer(ex, 404, "application/xml", "<Error><Code>ContainerNotFound</Code></Error>");
            return;
        }
        if ("filesystem".equals(q.get("resource"))) {
            listPaths(ex, container, q);
            return;
        }
        if ("list".equals(q.get("comp"))) {
            list(ex, container, q);
            return;
        }
        File blob = new File(container, parts.length > 1 ? parts[1] : "");
        if (!blob.isFile()) {
            answer(ex, 404, "application/xml", "<Error><Code>BlobNotFound</Code></Error>");
            return;
        }
        sendFile(ex, blob, ex.getRequestHeaders().getFirst("x-ms-range"));
    }

    private void list(HttpExchange ex, File container, Map<String, String> q) throws IOException {
        String prefix = q.getOrDefault("prefix", "");
        String delimiter = q.get("delimiter");
        List<String> entries = new ArrayList<String>();
        for (String name : files(container)) {
            if (!name.startsWith(prefix)) {
                continue;
            }
            int d = delimiter == null ? -1 : name.indexOf(delimiter, prefix.length());
            String entry = d < 0 ? name : name.substring(0, d + delimiter.length());
            if (!entries.contains(entry)) {
                entries.add(entry);
            }
        }
        String marker = q.getOrDefault("marker", "");
        int start = marker.isEmpty() ? 0 : Integer.parseInt(marker);
        int end = Math.min(entries.size(), start + this.pageSize);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><EnumerationResults><Blobs>");
        String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.of(2024, 5, 1, 10, 0, 0, 0, ZoneOffset.UTC));
        for (String e : entries.subList(start, end)) {
            if (delimiter != null && e.endsWith(delimiter)) {
                xml.append("<BlobPrefix><Name>").append(xml(e)).append("</Name></BlobPrefix>");
            } else {
                xml.append("<Blob><Name>").append(xml(e)).append("</Name><Properties><Creation-Time>").append(date)
                        .append("</Creation-Time><Last-Modified>").append(date).append("</Last-Modified><Content-Length>")
                        .append(new File(container, e).length()).append("</Content-Length></Properties></Blob>");
            }
        }
        xml.append("</Blobs><NextMarker>").append(end < entries.size() ? String.valueOf(end) : "").append("</NextMarker></EnumerationResults>");
        answer(ex, 200, "application/xml", xml.toString());
    }

    /** Data Lake Gen2 List Paths: the paths in the directory (all below it when recursive), JSON, paged by x-ms-continuation. */
    private void listPaths(HttpExchange ex, File fileSystem, Map<String, String> q) throws IOException {
        String dir = q.getOrDefault("directory", "");
        String prefix = dir.isEmpty() ? "" : dir + "/";
        boolean recursive = "true".equals(q.get("recursive"));
        List<String[]> paths = new ArrayList<String[]>();
        for (String name : files(fileSystem)) {
            if (!name.startsWith(prefix)) {
                continue;
            }
            String rest = name.substring(prefix.length());
            int slash = rest.indexOf('/');
            if (slash < 0 || recursive) {
                paths.add(new String[] { name, "false" });
            }
            if (slash >= 0) {
                String[] d = { prefix + rest.substring(0, slash), "true" };
                if (paths.stream().noneMatch(p -> p[0].equals(d[0]))) {
                    paths.add(d);
                }
            }
        }
        String cont = q.getOrDefault("continuation", "");
        int start = cont.isEmpty() ? 0 : Integer.parseInt(cont);
        int end = Math.min(paths.size(), start + this.pageSize);
        String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.of(2024, 5, 1, 10, 0, 0, 0, ZoneOffset.UTC));
        StringBuilder json = new StringBuilder("{\"paths\":[");
        for (String[] p : paths.subList(start, end)) {
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"name\":\"").append(p[0]).append("\",\"isDirectory\":\"")
                    .append(p[1]).append("\",\"lastModified\":\"").append(date).append("\"}");
        }
        if (end < paths.size()) {
            ex.getResponseHeaders().set("x-ms-continuation", String.valueOf(end));
        }
        answer(ex, 200, "application/json", json.append("]}").toString());
    }

    private boolean authorized(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("SharedKey " + this.account + ":") && this.key != null) {
            StringBuilder sb = new StringBuilder(ex.getRequestMethod()).append("\n\n\n\n\n\n\n\n\n\n\n\n");
            TreeMap<String, String> ms = new TreeMap<String, String>();
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                if (h.getKey().toLowerCase().startsWith("x-ms-")) {
                    ms.put(h.getKey().toLowerCase(), h.getValue().get(0).trim());
                }
            }
            for (Map.Entry<String, String> h : ms.entrySet()) {
                sb.append(h.getKey()).append(':').append(h.getValue()).append('\n');
            }
            sb.append('/').append(this.account).append(ex.getRequestURI().getRawPath());
            for (Map.Entry<String, String> e : new TreeMap<String, String>(q).entrySet()) {
                sb.append('\n').append(e.getKey().toLowerCase()).append(':').append(e.getValue());
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Base64.getDecoder().decode(this.key), "HmacSHA256"));
            String expected = Base64.getEncoder().encodeToString(mac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8)));
            return auth.equals("SharedKey " + this.account + ":" + expected);
        }
        return this.sasSig != null && this.sasSig.equals(q.get("sig"));
    }

    /** java standin.AzureBlobStandIn port folder account key [sasSig]: containers are the folder's subfolders. */
    public static void main(String[] args) throws IOException {
        AzureBlobStandIn s = new AzureBlobStandIn(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3],
                args.length > 4 ? args[4] : null).start();
        System.out.println("Azure Blob stand-in serving " + new File(args[1]).getAbsolutePath() + " at " + s.getUrl());
    }
}
