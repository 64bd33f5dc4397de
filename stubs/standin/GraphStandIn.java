// Stand-in for the OneDrive part of Microsoft Graph (tests and README runs only): an HTTP server on
// 127.0.0.1 serving a folder's "me" subfolder as the user's drive and each subfolder of "drives"
// as another drive whose top-level items are shared with the user; it checks the bearer token.
package standin;

import com.sun.net.httpserver.HttpExchange;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The Graph stand-in. {@code /v1.0/me/drive/...} and {@code /v1.0/drives/ID/...}:
 * {@code root/children}, {@code root:/path:/children}, {@code root:/path:/content},
 * {@code items/ITEM/children} and {@code items/ITEM/content} (paths matched ignoring case; an item
 * id is its path in base64url); {@code /v1.0/me/drive/sharedWithMe} lists the shared items with
 * remoteItem.parentReference.driveId. Listings page by {@code pageSize} with @odata.nextLink.
 * Without {@code Authorization: Bearer token}: 401.
 */
public class GraphStandIn extends StorageStandIn {
    private final Predicate<String> token;
    private int pageSize = 100;

    public GraphStandIn(int port, File folder, String token) throws IOException {
        this(port, folder, token::equals);
    }

    /** A stand-in that takes the bearer tokens the check accepts (those an OAuth stand-in issued). */
    public GraphStandIn(int port, File folder, Predicate<String> token) throws IOException {
        super(port, folder);
        this.token = token;
    }

    public GraphStandIn pageSize(int n) {
        this.pageSize = n;
        return this;
    }

    @Override
    protected void handle(HttpExchange ex) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !this.token.test(auth.substring(7))) {
            answer(ex, 401, "application/json", "{\"error\":{\"code\":\"InvalidAuthenticationToken\",\"message\":\"Access token is empty.\"}}");
            return;
        }
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
        Map<String, String> q = query(ex);
        int skip = Integer.parseInt(q.getOrDefault("$skiptoken", "0"));
        if (path.equalsIgnoreCase("/v1.0/me/drive/sharedWithMe")) {
            List<String> items = new ArrayList<String>();
            File[] drives = new File(this.folder, "drives").listFiles();
            if (drives != null) {
                Arrays.sort(drives);
                for (File d : drives) {
                    // Every top-level item of every drive under "drives" is listed as shared,
                    // whatever the caller.
                    for (File c : sorted(d)) {
                        items.add(item(d, c, true));
                    }
                }
            }
            page(ex, items, skip);
            return;
        }
        File drive;
        String rest;
        if (path.toLowerCase().startsWith("/v1.0/me/drive/")) {
            drive = new File(this.folder, "me");
            rest = path.substring("/v1.0/me/drive/".length());
        } else if (path.toLowerCase().startsWith("/v1.0/drives/")) {
            String r = path.substring("/v1.0/drives/".length());
            drive = new File(new File(this.folder, "drives"), r.substring(0, r.indexOf('/')));
            rest = r.substring(r.indexOf('/') + 1);
        } else {
            answer(ex, 404, "application/json", "{\"error\":{\"code\":\"itemNotFound\",\"message\":\"No such API.\"}}");
            return;
        }
        File target;
        String op;
        if (rest.startsWith("root:")) {
            int colon = rest.indexOf(':', 5);
            target = find(drive, rest.substring(5, colon));
            op = rest.substring(colon + 2);
        } else if (rest.startsWith("items/")) {
            String[] parts = rest.split("/");
            target = find(drive, new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            op = parts[2];
        } else {
            target = drive;
            op = rest.substring(rest.indexOf('/') + 1);
        }
        if (target == null || !target.exists()) {
            answer(ex, 404, "application/json", "{\"error\":{\"code\":\"itemNotFound\",\"message\":\"The resource could not be found.\"}}");
            return;
        }
        if (op.equals("content")) {
            sendFile(ex, target, null);
            return;
        }
        List<String> items = new ArrayList<String>();
        for (File c : sorted(target)) {
            items.add(item(drive, c, false));
        }
        page(ex, items, skip);
    }

    private static File[] sorted(File dir) {
        File[] children = dir.listFiles();
        children = children == null ? new File[0] : children;
        Arrays.sort(children);
        return children;
    }

    /** The file at the path in the drive, names matched ignoring case, or null. */
    private static File find(File drive, String path) {
        File cur = drive;
        for (String name : path.split("/")) {
            if (name.isEmpty()) {
                continue;
            }
            File next = null;
            for (File c : sorted(cur)) {
                if (c.getName().equalsIgnoreCase(name)) {
                    next = c;
                }
            }
            if (next == null) {
                return null;
            }
            cur = next;
        }
        return cur;
    }

    private String item(File drive, File f, boolean remote) {
        String rel = drive.toPath().relativize(f.toPath()).toString().replace('\\', '/');
        String id = Base64.getUrlEncoder().withoutPadding().encodeToString(rel.getBytes(StandardCharsets.UTF_8));
        String parent = "{\"driveId\":\"" + drive.getName() + "\"}";
        // Every item carries the same fixed lastModifiedDateTime and createdDateTime, whatever the
        // file's own times, where Graph reports each item's real ones.
        StringBuilder sb = new StringBuilder("{\"id\":\"").append(id).append("\",\"name\":\"").append(f.getName())
                .append("\",\"lastModifiedDateTime\":\"2024-05-01T10:00:00Z\",\"createdDateTime\":\"2024-04-01T10:00:00Z\",");
        sb.append(remote ? "\"remoteItem\":{\"parentReference\":" + parent + "}" : "\"parentReference\":" + parent);
        if (f.isDirectory()) {
            sb.append(",\"folder\":{\"childCount\":").append(sorted(f).length).append('}');
        } else {
            // Every file is typed application/octet-stream whatever its contents, where Graph
            // gives the file's own mime type.
            sb.append(",\"file\":{\"mimeType\":\"application/octet-stream\"}");
        }
        return sb.append('}').toString();
    }

    private void page(HttpExchange ex, List<String> items, int skip) throws IOException {
        int end = Math.min(items.size(), skip + this.pageSize);
        StringBuilder json = new StringBuilder("{");
        if (end < items.size()) {
            // The $skiptoken here is the plain index of the next item, and the link drops any
            // other query parameter, where Graph's skiptoken is an opaque value.
            json.append("\"@odata.nextLink\":\"").append(getUrl().replaceAll("/$", "")).append(ex.getRequestURI().getRawPath())
                    .append("?$skiptoken=").append(end).append("\",");
        }
        json.append("\"value\":[").append(String.join(",", items.subList(skip, end))).append("]}");
        answer(ex, 200, "application/json", json.toString());
    }

    /** java standin.GraphStandIn port folder token */
    public static void main(String[] args) throws IOException {
        GraphStandIn s = new GraphStandIn(Integer.parseInt(args[0]), new File(args[1]), args[2]).start();
        System.out.println("Graph stand-in serving " + new File(args[1]).getAbsolutePath() + " at " + s.getUrl());
    }
}
