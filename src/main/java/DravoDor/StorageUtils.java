package DravoDor;

/**
 * Listing helpers of the storage providers.
 */
public final class StorageUtils {
    private StorageUtils() {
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
