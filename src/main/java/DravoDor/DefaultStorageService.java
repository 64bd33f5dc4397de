/*
 * Lists and downloads the files of an ADLS Gen2 file system over its REST API, and send builds,
 * authenticates and status-checks every request. list sends one request per page, passing back the
 * x-ms-continuation header until it comes back empty. It pulls each path entry out of the JSON
 * body with two regexes. download streams the response body straight into the session's operations
 * output stream. Domain, account, file system, key, signature and token are read from the
 * ConnectionContext on each request.
 */
package DravoDor;

import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The files of an Azure Data Lake Storage Gen2 file system (abfs[s]://filesystem/path): List Paths
 * (paged by x-ms-continuation) and Read. Requests go to StorageBaseURL when it is set, else to the
 * account's dfs host; signed with the account key (SharedKey), or carrying the shared access
 * signature, or the OAuth token.
 */
public class DefaultStorageService implements StorageProvider {
    /**
     * Matches one flat JSON object with no nested braces. It is applied from the first '[' onward,
     * so each entry of the paths array matches as one object.
     */
    private static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");
    /**
     * Captures a member's name and value: group 3 is the inner text of a quoted string, with
     * escapes left as written, and group 2 is the raw token for unquoted values.
     */
    private static final Pattern MEMBER = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}\\s]+)");

    private final ServiceSession session;
    private final ConnectionContext context;

    public DefaultStorageService(ServiceSession session, ConnectionContext context) {
        this.session = session;
        this.context = context;
    }

    private String fileSystem() {
        return context.getParam("ADLGen2FileSystem");
    }

    @Override
    public FileList list(FileEntry folder) throws AuthException {
        // Leading and trailing slashes are stripped so the directory parameter is relative to the
        // file system. A root folder gives an empty dir, and then no directory parameter is sent.
        String dir = folder.getPath().replaceAll("^/+", "").replaceAll("/+$", "");
        FileList list = StorageUtils.createResults(context);
        String continuation = null;
        do {
            TreeMap<String, String> query = new TreeMap<String, String>();
            query.put("resource", "filesystem");
            query.put("recursive", "false");
            if (!dir.isEmpty()) {
                query.put("directory", dir);
            }
            if (continuation != null) {
                query.put("continuation", continuation);
            }
            HttpResponse<InputStream> r = send("/" + fileSystem(), query, folder.getPath());
            String json;
            try (InputStream in = r.body()) {
                json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (java.io.IOException e) {
                throw ErrorFactory.wrap(e);
            }
            Matcher o = OBJECT.matcher(json.substring(Math.max(0, json.indexOf('['))));
            while (o.find()) {
                Map<String, String> path = new TreeMap<String, String>();
                Matcher m = MEMBER.matcher(o.group());
                while (m.find()) {
                    // Quoted values use group 3 without the quotes; unquoted ones such as true or
                    // 1024 use group 2 as written.
                    path.put(m.group(1), m.group(3) != null ? m.group(3) : m.group(2));
                }
                String name = path.get("name");
                // Only a value of "true" marks a folder; any other or missing value counts as a
                // file.
                boolean isDir = "true".equalsIgnoreCase(path.get("isDirectory"));
                // -1 marks an entry that has no lastModified.
                long modified = StringUtils.isEmpty(path.get("lastModified")) ? -1
                        : ZonedDateTime.parse(path.get("lastModified"), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
                // Folder paths get a trailing '/', and the display name is the part after the last
                // '/'. For example, "a/b/c.csv" gives "c.csv".
                list.add(new FileEntry(context.getConnectionType(), isDir ? name + "/" : name, name.substring(name.lastIndexOf('/') + 1),
                        !isDir, modified));
            }
            continuation = r.headers().firstValue("x-ms-continuation").orElse(null);
        } while (!StringUtils.isEmpty(continuation));
        return list;
    }

    @Override
    public void download(FileEntry file) throws AuthException {
        String path = file.getPath().replaceAll("^/+", "");
        HttpResponse<InputStream> r = send("/" + fileSystem() + "/" + encodePath(path), new TreeMap<String, String>(), path);
        try (InputStream in = r.body()) {
            in.transferTo(session.getOperations().getOutputStream());
        } catch (java.io.IOException e) {
            throw ErrorFactory.wrap(e);
        }
    }

    private HttpResponse<InputStream> send(String path, TreeMap<String, String> query, String named) throws AuthException {
        try {
            // The call-level property wins over the connection property. The fallback host is
            // https plus ADLGen2Domain, and a trailing '/' is dropped because path already starts
            // with '/'.
            String base = StringUtils.valueOrDefault(context.getProperty("StorageBaseURL"), context.getConnectionProperty("StorageBaseURL"));
            if (StringUtils.isEmpty(base)) {
                base = "https://" + context.getParam("ADLGen2Domain");
            }
            base = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
            String account = StringUtils.valueOrDefault(context.getParam("ADLGen2Account"), context.getProperty("account"));
            String key = context.getProperty("accesskey");
            String sas = context.getProperty("AzureSharedAccessSignature");
            StringBuilder qs = new StringBuilder();
            // query is a TreeMap, so parameters come out sorted by name; the same map is passed to
            // stringToSign.
            for (Map.Entry<String, String> q : query.entrySet()) {
                qs.append(qs.length() == 0 ? "" : "&").append(q.getKey()).append('=').append(URLEncoder.encode(q.getValue(), StandardCharsets.UTF_8));
            }
            // The shared access signature goes into the query only when no account key is set;
            // with a key, SharedKey signing is used instead.
            if (StringUtils.isEmpty(key) && !StringUtils.isEmpty(sas)) {
                qs.append(qs.length() == 0 ? "" : "&").append(sas.startsWith("?") ? sas.substring(1) : sas);
            }
            TreeMap<String, String> headers = new TreeMap<String, String>();
            headers.put("x-ms-date", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC)));
            headers.put("x-ms-version", BlobClient.VERSION);
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path + (qs.length() > 0 ? "?" + qs : ""))).GET();
            headers.forEach(request::header);
            // Auth precedence is the account key, then the SAS carried in the query, then a bearer
            // token only when neither of the first two is set.
            if (!StringUtils.isEmpty(key)) {
                request.header("Authorization", "SharedKey " + account + ":" + BlobClient.sign(key, BlobClient.stringToSign("GET", account, path, headers, query)));
            } else if (StringUtils.isEmpty(sas) && !StringUtils.isEmpty(context.getProperty("token"))) {
                request.header("Authorization", "Bearer " + context.getProperty("token"));
            }
            HttpResponse<InputStream> r = java.net.http.HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
            // A 404 becomes the not-found error for the caller's name. The body is closed first
            // because the response was opened as a stream.
            if (r.statusCode() == 404) {
                r.body().close();
                throw ErrorFactory.forPath(named, null);
            }
            // Any other status of 400 or more puts the whole body into the error message. Below
            // 400 the open stream is returned, and the caller must close it.
            if (r.statusCode() >= 400) {
                String detail;
                try (InputStream in = r.body()) {
                    detail = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "HTTP protocol error. {0}: {1}", r.statusCode(), detail);
            }
            return r;
        } catch (AuthException e) {
            throw e;
        } catch (Exception e) {
            throw ErrorFactory.wrap(e);
        }
    }

    private static String encodePath(String path) {
        java.util.StringJoiner joined = new java.util.StringJoiner("/");
        // The limit of -1 keeps empty segments, so doubled or trailing slashes survive. URLEncoder
        // turns spaces into '+', which become %20 here, e.g. "my file.csv" becomes
        // "my%20file.csv".
        for (String part : path.split("/", -1)) {
            joined.add(URLEncoder.encode(part, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return joined.toString();
    }

    @Override
    public CommandOperations getOperations() {
        return session.getOperations();
    }

    @Override
    public void close() {
        // Resets the session's shared operations; each request in send builds its own HTTP client,
        // so no connection is held here.
        session.getOperations().reset();
    }
}
