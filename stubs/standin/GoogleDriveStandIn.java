// Stand-in for the Google Drive v3 API (tests and README runs only): an HTTP server on 127.0.0.1
// that serves a folder as a drive: files.list by parent and name, and file reads (alt=media),
// for requests with the bearer token it is given.
package standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The Google Drive stand-in. A file's id is its path below the folder in base64url ("root" is the
 * folder). {@code GET /files?q='ID' in parents and trashed = false[ and name = 'N']} gives
 * {@code {"files":[{id,name,mimeType,modifiedTime}],"nextPageToken"}} ({@code pageSize} a page);
 * {@code GET /files/ID?alt=media} the bytes. Without {@code Authorization: Bearer token}: 401.
 */
public class GoogleDriveStandIn extends StorageStandIn {
    private static final Pattern PARENT = Pattern.compile("'([^']*)' in parents");
    private static final Pattern NAME = Pattern.compile("name = '((?:[^'\\\\]|\\\\.)*)'");
    private final java.util.function.Predicate<String> token;
    private int pageSize = 100;

    public GoogleDriveStandIn(int port, File folder, String token) throws IOException {
        this(port, folder, token::equals);
    }

    /** A stand-in that takes the bearer tokens the check accepts (those an OAuth stand-in issued). */
    public GoogleDriveStandIn(int port, File folder, java.util.function.Predicate<String> token) throws IOException {
        super(port, folder);
        this.token = token;
    }

    public GoogleDriveStandIn pageSize(int n) {
        this.pageSize = n;
        return this;
    }

    private File fileOf(String id) {
        return id.equals("root") ? this.folder : new File(this.folder, new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
    }

    private String idOf(File f) {
        String rel = this.folder.toPath().relativize(f.toPath()).toString().replace('\\', '/');
        return Base64.getUrlEncoder().withoutPadding().encodeToString(rel.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void handle(HttpExchange ex) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !this.token.test(auth.substring(7))) {
            answer(ex, 401, "application/json", "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
            return;
        }
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex);
        if (path.startsWith("/files/") && "media".equals(q.get("alt"))) {
            File f = fileOf(path.substring(7));
            if (!f.isFile()) {
                answer(ex, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
                return;
            }
            sendFile(ex, f, null);
            return;
        }
        Matcher p = PARENT.matcher(q.getOrDefault("q", ""));
        Matcher n = NAME.matcher(q.getOrDefault("q", ""));
        File parent = p.find() ? fileOf(p.group(1)) : this.folder;
        String name = n.find() ? n.group(1).replace("\\'", "'") : null;
        List<File> found = new ArrayList<File>();
        File[] children = parent.listFiles();
        if (children != null) {
            java.util.Arrays.sort(children);
            for (File c : children) {
                if (name == null || c.getName().equals(name)) {
                    found.add(c);
                }
            }
        }
        int start = q.containsKey("pageToken") ? Integer.parseInt(q.get("pageToken")) : 0;
        int end = Math.min(found.size(), start + this.pageSize);
        StringBuilder json = new StringBuilder("{");
        if (end < found.size()) {
            json.append("\"nextPageToken\":\"").append(end).append("\",");
        }
        json.append("\"files\":[");
        for (File c : found.subList(start, end)) {
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"id\":\"").append(idOf(c)).append("\",\"name\":\"")
                    .append(c.getName()).append("\",\"mimeType\":\"").append(c.isDirectory() ? "application/vnd.google-apps.folder" : "application/octet-stream")
                    .append("\",\"modifiedTime\":\"2024-05-01T10:00:00.000Z\"}");
        }
        answer(ex, 200, "application/json", json.append("]}").toString());
    }

    /** java standin.GoogleDriveStandIn port folder token */
    public static void main(String[] args) throws IOException {
        GoogleDriveStandIn s = new GoogleDriveStandIn(Integer.parseInt(args[0]), new File(args[1]), args[2]).start();
        System.out.println("Google Drive stand-in serving " + new File(args[1]).getAbsolutePath() + " at " + s.getUrl());
    }
}
