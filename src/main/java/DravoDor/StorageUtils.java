package DravoDor;

/**
 * Listing helpers of the storage providers.
 */
public final class StorageUtils {
    private StorageUtils() {
    }

    /** Sends a store's request; a reply of 400 or more is an error with the text that message takes from the reply. */
    static java.net.http.HttpResponse<java.io.InputStream> send(java.net.http.HttpRequest request, java.util.function.UnaryOperator<String> message) throws Exception {
        java.net.http.HttpResponse<java.io.InputStream> r = java.net.http.HttpClient.newHttpClient().send(request, java.net.http.HttpResponse.BodyHandlers.ofInputStream());
        if (r.statusCode() >= 400) {
            String detail;
            try (java.io.InputStream in = r.body()) {
                detail = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            }
            throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, "HTTP protocol error. {0}: {1}", r.statusCode(), message.apply(detail));
        }
        return r;
    }

    public static FileList createResults(ConnectionContext context) {
        return new FileList();
    }

    public static FileList createEmptyResults() {
        return new FileList();
    }

    /** How many folders below the folder the entry is: 0 for an entry directly in it. */
    public static int relativeDepth(String folderPath, FileEntry entry) {
        String folder = folderPath == null ? "" : folderPath.replace('\\', '/');
        String path = entry.getPath().replace('\\', '/');
        if (path.startsWith(folder)) {
            path = path.substring(folder.length());
        }
        return Math.max(0, StringUtils.split(path, true, "/").length - 1);
    }

    /** The parameters of a URL of the type: the path after its prefix. */
    public static java.util.HashMap<String, String> parseSettings(ConnectionType type, String url) {
        java.util.HashMap<String, String> params = new java.util.HashMap<String, String>();
        String path = url == null ? "" : url;
        if (StringUtils.startsWith(path, type.getUriPrefix(), true)) {
            path = path.substring(type.getUriPrefix().length());
        }
        params.put("cdata_internal_absolute_path", path);
        return params;
    }
}
