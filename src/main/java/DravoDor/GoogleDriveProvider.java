/*
 * Maps slash-separated paths onto Drive file ids. resolve walks a path from root one name at a
 * time through children queries. list resolves a folder and turns its children into FileEntry
 * rows, and download resolves a file and copies its media into the operations' output stream.
 * children pages through files.list, and get builds each authorized request against the base URL.
 */
package DravoDor;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The files of a Google Drive (gdrive://folder/path) through the Drive v3 API: a path is found
 * name by name from the root, a folder listed with files.list (paged by pageToken), a file read
 * with alt=media. Requests carry the OAuth token and go to StorageBaseURL when it is set, else to
 * https://www.googleapis.com/drive/v3/.
 */
public class GoogleDriveProvider implements StorageProvider {
    /**
     * Items of this mime type are listed as folders and get a trailing slash in their path.
     */
    static final String FOLDER = "application/vnd.google-apps.folder";

    private final ConnectionContext context;
    private final CommandOperations operations;

    public GoogleDriveProvider(ConnectionContext context, CommandOperations operations) {
        this.context = context;
        this.operations = operations;
    }

    @Override
    public FileList list(FileEntry folder) throws AuthException {
        // Leading and trailing slashes are stripped, so /a/b/ resolves as a/b and its children
        // become a/b/name.
        String path = folder.getPath().replaceAll("^/+", "").replaceAll("/+$", "");
        String id = resolve(path);
        FileList list = StorageUtils.createResults(context);
        for (Map<String, String> f : children(id, null)) {
            boolean dir = FOLDER.equals(f.get("mimeType"));
            String p = (path.isEmpty() ? "" : path + "/") + f.get("name") + (dir ? "/" : "");
            // Entries without a modifiedTime get -1.
            long modified = StringUtils.isEmpty(f.get("modifiedTime")) ? -1 : Clock.parse(f.get("modifiedTime")).getTime();
            FileEntry e = new FileEntry(context.getConnectionType(), p, f.get("name"), !dir, modified);
            // The Drive id is kept as the extra info "Id".
            e.setExtraInfo("Id", f.get("id"));
            list.add(e);
        }
        return list;
    }

    @Override
    public void download(FileEntry file) throws AuthException {
        // The path is resolved again here instead of reading a stored Id.
        String id = resolve(file.getPath().replaceAll("^/+", ""));
        try (InputStream in = get("files/" + id + "?alt=media").body()) {
            in.transferTo(operations.getOutputStream());
        } catch (java.io.IOException e) {
            throw ErrorFactory.wrap(e);
        }
    }

    /** The id of the folder or file at the path ("root" for the empty path). */
    private String resolve(String path) throws AuthException {
        String id = "root";
        String walked = "";
        for (String name : StringUtils.splitOn(path, true, "/", false)) {
            walked = walked.isEmpty() ? name : walked + "/" + name;
            List<Map<String, String>> found = children(id, name);
            // The error names the prefix walked so far, e.g. a/b when b is missing under a.
            if (found.isEmpty()) {
                throw ErrorFactory.forPath(walked, null);
            }
            // When a folder holds several items with that name, the first one returned is used.
            id = found.get(0).get("id");
        }
        return id;
    }

    /** The files in the folder (with the name only, when given), all pages. */
    private List<Map<String, String>> children(String parent, String name) throws AuthException {
        List<Map<String, String>> files = new ArrayList<Map<String, String>>();
        // Single quotes in the name are escaped with a backslash so the query string stays intact,
        // and trashed items are left out.
        String q = "'" + parent + "' in parents and trashed = false" + (name == null ? "" : " and name = '" + name.replace("'", "\\'") + "'");
        String pageToken = null;
        do {
            // The fields parameter limits each reply to the page token and the four properties
            // read below.
            String url = "files?q=" + URLEncoder.encode(q, StandardCharsets.UTF_8)
                    + "&fields=" + URLEncoder.encode("nextPageToken,files(id,name,mimeType,modifiedTime)", StandardCharsets.UTF_8)
                    + (pageToken == null ? "" : "&pageToken=" + URLEncoder.encode(pageToken, StandardCharsets.UTF_8));
            String json;
            try (InputStream in = get(url).body()) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (java.io.IOException e) {
                throw ErrorFactory.wrap(e);
            }
            Map<String, Object> reply = (Map<String, Object>) JsonDocument.parseTree(json);
            // A reply with no files key adds no entries for that page.
            for (Object o : (List<Object>) reply.getOrDefault("files", new ArrayList<Object>())) {
                // Each file's values are stored as strings, with null kept as null.
                Map<String, String> f = new TreeMap<String, String>();
                ((Map<String, Object>) o).forEach((k, v) -> f.put(k, v == null ? null : v.toString()));
                files.add(f);
            }
            // The loop ends when a reply has a missing or empty nextPageToken.
            pageToken = reply.get("nextPageToken") == null ? null : reply.get("nextPageToken").toString();
        } while (!StringUtils.isEmpty(pageToken));
        return files;
    }

    private HttpResponse<InputStream> get(String relative) throws AuthException {
        try {
            // The context's own property wins over the connection property of the same name.
            String base = StringUtils.valueOrDefault(context.getProperty("StorageBaseURL"), context.getConnectionProperty("StorageBaseURL"));
            base = StringUtils.valueOrDefault(base, "https://www.googleapis.com/drive/v3/");
            // A slash is added when the base lacks one, so a base ending in /v3 still yields
            // /v3/files?...
            HttpRequest request = HttpRequest.newBuilder(URI.create((base.endsWith("/") ? base : base + "/") + relative))
                    .header("Authorization", "Bearer " + context.getProperty("token")).GET().build();
            return StorageUtils.send(request, java.util.function.UnaryOperator.identity());
        } catch (AuthException e) {
            // An AuthException passes through unchanged, and only other failures are wrapped.
            throw e;
        } catch (Exception e) {
            throw ErrorFactory.wrap(e);
        }
    }

    @Override
    public CommandOperations getOperations() {
        return operations;
    }

    @Override
    public void close() {
        operations.reset();
    }
}
